/*
 * Checks that PurchaseCompleteListener posts a ProductPurchasedEvent on the default EventBus for
 * each finished purchase, and that result 5 also asks billing to restore purchases while result 0
 * does not. The test subscribes itself to the bus, puts a counting BillingService into the
 * StoreManager singleton, calls the listener twice, and unregisters before checking what it
 * collected.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alvavex.svenbenny.billing.BillingCallback;
import com.alvavex.svenbenny.billing.BillingService;
import com.alvavex.svenbenny.billing.ProductOrder;
import com.alvavex.svenbenny.whitelabelapplication.events.ProductPurchasedEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class PurchaseCompleteListenerTest {
  /**
   * Filled by onEvent while this test is registered. It is read only after unregistering.
   */
  final List<ProductPurchasedEvent> events = new ArrayList<>();
  /**
   * Counts restorePurchases calls. The anonymous BillingService increments this field of the test
   * instance.
   */
  int restores;

  /**
   * EventBus finds this subscriber method by its onEvent name and its parameter type.
   */
  public void onEvent(ProductPurchasedEvent event) {
    events.add(event);
  }

  @Test
  public void finishedPurchasesArePostedAndResultFiveRefreshesTheStore() {
    StoreManager store = StoreManager.getInstance();
    store.billingReady = true;
    // Apart from counting restores, every method does nothing, and consume answers false.
    store.billing = new BillingService() {
      public void setup(Context context, String key, BillingCallback callback) {}
      public void purchase(Activity activity, ProductOrder order, String payload) {}
      public void handleActivityResult(int requestCode, int resultCode, Intent intent) {}
      public void dispose() {}
      public void queryProducts(Collection<ProductOrder> orders) {}
      public void restorePurchases() {
        restores++;
      }
      public boolean consume(ProductOrder order) {
        return false;
      }
    };
    ProductInfo product = new ProductInfo(RuntimeEnvironment.getApplication());
    product.sku = "sku.1";
    PurchaseCompleteListener listener = new PurchaseCompleteListener(ApplicationManager.getInstance());
    // Registering before the calls lets both posts reach onEvent. Unregistering in finally keeps a
    // failed assertion from leaving the test subscribed to the shared default bus.
    EventBus.getDefault().register(this);
    try {
      listener.onPurchaseComplete(0, product);
      // Result 0 still posts an event but must not restore.
      assertEquals(0, restores);
      listener.onPurchaseComplete(5, product);
      assertEquals(1, restores);
    } finally {
      EventBus.getDefault().unregister(this);
    }
    // Both posts must have been delivered by the time the listener calls returned. The second
    // event carries the same product object and result 5.
    assertEquals(2, events.size());
    assertSame(product, events.get(1).product);
    assertEquals(5, events.get(1).result);
  }
}
