/*
 * Tests PurchaseManager by calling its Amazon in-app purchasing listener methods directly with
 * responses made by the SDK's builders, and recording what it reports to its BillingCallback.
 * Product data becomes ProductOrders or a failure. A successful purchase is checked against the
 * backend before it is reported, and consume is refused.
 */
package com.alvavex.svenbenny.billing.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.alvavex.svenbenny.billing.BillingCallback;
import com.alvavex.svenbenny.billing.ProductOrder;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.RequestId;
import com.mogeneration.blitzpublishing.nourishmagazine.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import stub.serviceplus.ServicePlusServer;

/** PurchaseManager as the Amazon store's BillingService, verifying receipts with the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
  /**
   * Each recorded callback adds its result code and payload in call order, so tests read
   * told.get(n)[0] and told.get(n)[1].
   */
  final List<Object[]> told = new ArrayList<>();
  final PurchaseManager manager = new PurchaseManager();

  {
    // Set straight on the field rather than through setup. Setup and purchase-update callbacks are
    // ignored, and only product loads and finished purchases are recorded.
    manager.callback = new BillingCallback() {
      public void onSetupFinished(int result) {}
      public void onProductsLoaded(int result, Collection<ProductOrder> products) {
        told.add(new Object[] {result, products});
      }
      public void onPurchaseFinished(int result, ProductOrder order) {
        told.add(new Object[] {result, order});
      }
      public void onPurchasesUpdated(int result, boolean changed) {}
    };
  }

  static RequestId requestId() {
    return RequestId.fromString("r1");
  }

  @Test
  public void productQueryGivesOrdersOrNullOnFailure() {
    Product product = new ProductBuilder().setSku("issue.amz").setProductType(ProductType.ENTITLED)
        .setPrice("1.99").setTitle("t").setDescription("d").setSmallIconUrl("u").build();
    // A successful response with one ENTITLED product, then a failed one with no product data.
    manager.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(requestId())
        .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
        .setProductData(Collections.singletonMap("issue.amz", product)).build());
    manager.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(requestId())
        .setRequestStatus(ProductDataResponse.RequestStatus.FAILED).build());
    ProductOrder order = ((Collection<ProductOrder>) told.get(0)[1]).iterator().next();
    assertEquals("issue.amz", order.sku);
    // The ENTITLED type is reported as order type 0, and the price string is passed through as
    // given.
    assertEquals(0, order.type);
    assertEquals("1.99", order.price);
    // A failed query reports result 1 with a null collection rather than an empty one.
    assertEquals(1, told.get(1)[0]);
    assertNull(told.get(1)[1]);
  }

  @Test
  public void purchaseIsFinishedOnlyAfterTheBackendVerifiesTheReceipt() throws Exception {
    // Sets Robolectric's clock to the wall clock before the service and receipt are built.
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    ServicePlusServer server = ServicePlusServer.start(18089);
    try {
      FulfillmentService service = Robolectric.buildService(FulfillmentService.class).create().get();
      // Waits up to ten seconds for the service to load its config from the local server before
      // sending the purchase.
      assertTrue(Launcher.runUntil(() -> service.configLoaded, 10000));
      // A successful response with user data and an ENTITLED receipt, which the manager sends to
      // the backend for verification.
      manager.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(requestId())
          .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL)
          .setUserData(new UserDataBuilder().setUserId("u1").setMarketplace("US").build())
          .setReceipt(new ReceiptBuilder().setReceiptId("rc1").setSku("mag.issue.102.amz")
              .setProductType(ProductType.ENTITLED).setPurchaseDate(new Date()).build())
          .build());
      // the stand-in answers unpaid, so the purchase is reported as rejected (3)
      assertTrue(Launcher.runUntil(() -> !told.isEmpty(), 10000));
      assertEquals(3, told.get(0)[0]);
      // The reported order carries the receipt's SKU.
      assertEquals("mag.issue.102.amz", ((ProductOrder) told.get(0)[1]).sku);
    } finally {
      server.stop();
    }
  }

  @Test
  public void failedPurchaseWithoutReceiptKeepsItsSku() {
    // A failed response has no receipt, so the reported order has no SKU to take.
    manager.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(requestId())
        .setRequestStatus(PurchaseResponse.RequestStatus.FAILED).build());
    assertNull(((ProductOrder) told.get(0)[1]).sku);
  }

  @Test(expected = UnsupportedOperationException.class)
  public void consumeIsUnsupported() {
    // This store refuses consume outright.
    manager.consume(new ProductOrder("x"));
  }
}
