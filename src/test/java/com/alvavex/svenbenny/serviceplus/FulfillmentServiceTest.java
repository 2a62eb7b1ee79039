/*
 * Exercises FulfillmentService under Robolectric against a ServicePlusServer that is started on
 * port 18089 before each test and stopped after it. Tests create the service through a
 * ServiceController and switch connectivity through the shadow ConnectivityManager. Every listener
 * callback goes into one blocking queue, which next() drains while running the main looper.
 * online() returns a service whose app config is loaded, and the library, issue, subscription,
 * purchase and download tests need that first. The assertions read the service's package-visible
 * state, such as configLoaded, receiverRegistered, listeners and maxIssueRequestSize, as well as
 * what the listeners receive.
 */
package com.alvavex.svenbenny.serviceplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.alvavex.fulfillmentkit.model.ApplicationConfig;
import com.alvavex.fulfillmentkit.model.Library;
import com.alvavex.fulfillmentkit.model.Subscription;
import com.alvavex.svenbenny.serviceplus.pojos.ServicePlusIssue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import stub.serviceplus.ServicePlusServer;

/** FulfillmentService as the app creates it, against the Service Plus stand-in on the app's port. */
@RunWith(RobolectricTestRunner.class)
public class FulfillmentServiceTest {
    private ServicePlusServer server;
    /**
     * All listeners in a test feed this queue, usually through told::add, so several listener
     * types can report into one ordered stream that next() reads.
     */
    private final BlockingQueue<Object> told = new LinkedBlockingQueue<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    @Before
    public void startServer() throws Exception {
        // Each test starts a new server on the same fixed port, so stopServer has to release the
        // port before the next test binds it again.
        server = ServicePlusServer.start(18089);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void setOnline(boolean online) {
        // Offline is shown as no active network at all (null), and online as a connected Wi-Fi
        // network.
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static ServiceController<FulfillmentService> controller() {
        return Robolectric.buildService(FulfillmentService.class).create();
    }

    private FulfillmentService online() throws Exception {
        FulfillmentService service = controller().get();
        // fetchAppConfig is called only while configLoaded is still false. The assertion both
        // waits for the ApplicationConfig and takes it off the queue, so it cannot leak into the
        // test's own next() calls.
        if (!service.configLoaded) {
            service.fetchAppConfig(told::add);
            assertTrue(next() instanceof ApplicationConfig);
        }
        return service;
    }

    /** The next thing a listener was told; callbacks come on the main thread, so its looper is run. */
    private Object next() throws InterruptedException {
        Object result = null;
        // Up to 100 rounds, each polling for 50 ms, which is about 5 seconds in all. The looper is
        // idled before each poll so that callbacks posted to the main thread run first.
        for (int i = 0; result == null && i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            result = told.poll(50, TimeUnit.MILLISECONDS);
        }
        // On a timeout the method returns the string "nothing" rather than null, so an equality
        // assertion fails with a readable value and a cast fails at once.
        return result == null ? "nothing" : result;
    }

    @Test
    public void offlineStartFetchesConfigOnceConnectivityReturns() throws Exception {
        setOnline(false);
        FulfillmentService service = controller().get();
        service.addListener(told::add);
        // Created offline, the service registers a connectivity receiver and does not start a
        // config request.
        assertTrue(service.receiverRegistered);
        assertFalse(service.loadingConfig);

        setOnline(true);
        // The CONNECTIVITY_ACTION broadcast is what wakes the receiver, and the following idle
        // delivers it on the main thread.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // After connectivity returns, the receiver must be unregistered, and the listener added
        // while offline must receive the config fetched then.
        assertFalse(service.receiverRegistered);
        ApplicationConfig config = (ApplicationConfig) next();
        assertSame(config, service.appConfig);
        assertTrue(service.configLoaded);
        // The server's config sets the batch size to 2; when no config arrives the value stays at
        // 20, as the failure test shows.
        assertEquals(2, service.maxIssueRequestSize);
        assertTrue(config.isProgressiveDownloadAllowed());
    }

    @Test
    public void oneConfigRequestAtATimeAndOnlyItsOneShotListenerRemoved() throws Exception {
        setOnline(false);
        FulfillmentService service = controller().get();
        AppConfigListener first = told::add;
        AppConfigListener second = told::add;
        // Both requests are made while offline, yet the test expects each listener to get a
        // config, so fetchAppConfig is not gated on connectivity.
        service.fetchAppConfig(first);
        service.fetchAppConfig(second);

        assertTrue(next() instanceof ApplicationConfig);
        assertTrue(next() instanceof ApplicationConfig);
        // The pause and the extra idle give any duplicate callback time to arrive; the empty queue
        // shows that only two configs were delivered.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(told.poll());
        // Only the first listener is removed after its request completes; the second, added while
        // a request was already pending, must still be registered.
        assertEquals(Collections.singleton(second), service.listeners);
    }

    @Test
    public void failedConfigGivesListenersNull() throws Exception {
        server.stop();
        FulfillmentService service = controller().get();
        // LinkedBlockingQueue rejects null elements, so a null config is recorded as the string
        // "null".
        service.fetchAppConfig(config -> told.add(config == null ? "null" : config));
        assertEquals("null", next());
        assertNull(service.appConfig);
        assertFalse(service.configLoaded);
        assertEquals(20, service.maxIssueRequestSize);
    }

    @Test
    public void libraryDropsExpiredProducts() throws Exception {
        // Aligns Robolectric's SystemClock with the real current time, since the expected list
        // depends on which products have expired by now.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        FulfillmentService service = online();
        service.fetchLibrary(told::add, false);
        Library library = (Library) next();
        assertSame(library, service.library);
        // Product 104 is missing from the available list, and only 101 is entitled.
        assertEquals(Arrays.asList(101L, 102L, 103L, 105L), library.getAvailableIssues());
        assertEquals(Collections.singletonList(101L), library.getEntitlements());
    }

    @Test
    public void issuesLoadInBatchesOfTheConfiguredSize() throws Exception {
        FulfillmentService service = online();
        IssuesListener listener = new IssuesListener() {
            public void onIssuesLoaded(List<ServicePlusIssue> data) {
                told.add(data);
            }

            public void onError() {
                told.add("error");
            }
        };
        // Builds the batched request by hand, with two ids per batch to match the configured size.
        // FirstBatchCallback maps the first batch and BatchCallback maps the later ones;
        // BatchesCompleteCallback collects the results into the given list and reports to the
        // listener on the main thread.
        Observable request = Observable.merge(service.backendService.getIssues("101,102").map(new FirstBatchCallback(service)),
                service.backendService.getIssues("103,105").map(new BatchCallback(service)));
        request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BatchesCompleteCallback(service, listener, new ArrayList<>()));
        List<ServicePlusIssue> issues = (List<ServicePlusIssue>) next();
        // Two batches of two give four issues in request order, so issue 105 comes last.
        assertEquals(4, issues.size());
        assertEquals("Spring Kitchen", issues.get(0).getTitle());
        assertEquals(105L, issues.get(3).getId());
        assertEquals("mag.issue.105", issues.get(3).getProductIdentifier("google"));

        // A batch larger than the configured size is refused, and the whole load reports an error.
        service.backendService.getIssues("101,102,103").map(new FirstBatchCallback(service))
                .subscribe(new BatchesCompleteCallback(service, listener, new ArrayList<>()));
        assertEquals("error", next());
    }

    @Test
    public void subscriptionsNeedIds() throws Exception {
        FulfillmentService service = online();
        SubscriptionsListener listener = new SubscriptionsListener() {
            public void onSubscriptionsLoaded(List<Subscription> subscriptions) {
                told.add(subscriptions);
            }

            public void onError() {
                told.add("error");
            }
        };
        service.fetchSubscriptions(Collections.emptyList(), listener);
        // The queue is polled without idling the looper, so for an empty id list onError must
        // already have been called when fetchSubscriptions returns.
        assertEquals("error", told.poll());
        service.fetchSubscriptions(Arrays.asList(202L, 201L), listener);
        List<Subscription> subscriptions = (List<Subscription>) next();
        assertEquals("Yearly Plan", subscriptions.get(0).getTitle());
        assertEquals(Arrays.asList(102L, 103L, 105L), subscriptions.get(1).getIssues());
    }

    @Test
    public void purchaseVerificationCountsOnlyConfirmedReceipts() throws Exception {
        String receipt = "{\"productId\":\"mag.issue.102\"}";
        setOnline(false);
        FulfillmentService service = controller().get();
        // The server records the product as paid before either verification is tried.
        server.markPaid("mag.issue.102");
        // Offline and without a loaded config, verification returns false even for a product the
        // server counts as paid.
        assertFalse(service.verifyGooglePurchase("inapp", receipt, "sig"));

        setOnline(true);
        service = online();
        assertTrue(service.verifyGooglePurchase("inapp", receipt, "sig"));
        // A receipt whose product was never marked paid is not confirmed.
        assertFalse(service.verifyGooglePurchase("inapp", "{\"productId\":\"mag.issue.103\"}", "sig"));
    }

    @Test
    public void cancelledSubscriptionLeavesActiveProducts() throws Exception {
        FulfillmentService service = online();
        assertTrue(service.cancelGoogleSubscription("mag.sub.monthly"));
        // Cancelling the same product a second time returns false.
        assertFalse(service.cancelGoogleSubscription("mag.sub.monthly"));
        // Unlike the library test, the second argument here is true, and the reloaded library is
        // expected to show no active subscription products.
        service.fetchLibrary(told::add, true);
        assertTrue(((Library) next()).getActiveSubscriptionProducts().isEmpty());
    }

    @Test
    public void downloadCompleteNeedsConfig() throws Exception {
        setOnline(false);
        try {
            // Without a config the call throws IllegalStateException, even with a null listener;
            // reaching fail() means no exception was thrown.
            controller().get().notifyDownloadComplete(101, 5101, null);
            fail();
        } catch (IllegalStateException expected) {
        }
        DownloadListener listener = new DownloadListener() {
            public void onSuccess() {
                told.add("success");
            }

            public void onError() {
                told.add("error");
            }
        };
        setOnline(true);
        FulfillmentService service = online();
        service.notifyDownloadComplete(101, 5101, listener);
        assertEquals("success", next());
        // An unknown issue and content id lead to onError.
        service.notifyDownloadComplete(999, 1, listener);
        assertEquals("error", next());
    }

    @Test
    public void sessionTokenSurvivesRestart() throws Exception {
        ServiceController<FulfillmentService> first = controller();
        first.get().setSessionToken("token-1");
        first.destroy();
        // getInstance returning null after destroy shows the old instance is gone, so the token
        // read by the new service cannot come from that object.
        assertNull(FulfillmentService.getInstance());
        assertEquals("token-1", controller().get().sessionToken);
    }

    @Test
    public void categoriesAndUserAgent() throws Exception {
        FulfillmentService service = online();
        // The pattern expects app name and version, the store with screen size and density, the
        // Android release, a word, the app name and version again, the device UUID and the API
        // key. The first argument is the message shown if the match fails.
        assertTrue(service.userAgent, service.userAgent.matches("nourishmagazine 6\\.3\\.0 \\(GooglePlay \\d+x\\d+ \\d+ppi; Android \\S+; "
                + "\\w+; nourishmagazine; 6\\.3\\.0; " + service.getDeviceUuid() + "; local-api-key\\)"));
        // 36 is the length of a UUID in its standard hyphenated text form.
        assertEquals(36, service.getDeviceUuid().length());
        // toBlocking().first() waits for the Observable's first emission, a list in which the
        // second category is expected to be Wellbeing.
        assertEquals("Wellbeing", service.getCategories().toBlocking().first().get(1).getName());
    }
}
