package com.alvavex.svenbenny.whitelabelapplication;

import android.app.Activity;
import android.content.Context;
import android.support.v4.util.LongSparseArray;

import com.alvavex.svenbenny.billing.BillingCallback;
import com.alvavex.svenbenny.billing.BillingService;
import com.alvavex.svenbenny.billing.OwnershipChecker;
import com.alvavex.svenbenny.billing.ProductOrder;
import com.alvavex.svenbenny.billing.amazon.PurchaseManager;
import com.mogeneration.blitzpublishing.nourishmagazine.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import stub.billing.GooglePlayBilling;

/**
 * Picks the app store from the build's store flags and turns its answers into product states.
 * Store types: 0 none, 1 Amazon, 2 Google Play.
 */
public final class StoreManager implements BillingCallback {
  private static final StoreManager instance = new StoreManager();
  private static final String[] STORE_KEYS = {"android", "amazon", "google"};

  public int storeType;
  BillingService billing;
  boolean billingReady;
  PurchaseCallback purchaseCallback;
  /** Products of the running state query and its callback; one query at a time. */
  private final List<ProductInfo> queried = new ArrayList<>();
  private StateCallback stateCallback;

  public static StoreManager getInstance() {
    return instance;
  }

  /**
   * @return the key under which a store's SKU is listed in a product's identifiers.
   */
  public static String getStoreKey(int storeType) {
    return STORE_KEYS[storeType];
  }

  void setup(Context context, PurchaseCallback callback) {
    purchaseCallback = callback;
    if (context.getResources().getBoolean(R.bool.store_amazon)) {
      storeType = 1;
      billing = new PurchaseManager();
    } else if (context.getResources().getBoolean(R.bool.store_google)) {
      storeType = 2;
      billing = new GooglePlayBilling();
    } else {
      storeType = 0;
      return;
    }
    billing.setup(context, context.getString(R.string.brand_api_key), this);
  }

  public boolean isBillingReady() {
    return billingReady;
  }

  /**
   * Asks the store for the states of the given products and hands them to the callback.
   */
  void queryStates(List<ProductInfo> products, StateCallback callback) {
    if (!billingReady || products.isEmpty()) {
      callback.onPurchaseStateChanged(0, null);
      return;
    }
    Collection<ProductOrder> orders = new ArrayList<>();
    synchronized (queried) {
      queried.clear();
      queried.addAll(products);
      stateCallback = callback;
      for (ProductInfo product : products) {
        orders.add(new ProductOrder(product.sku, product.kind));
      }
    }
    billing.queryProducts(orders);
  }

  /**
   * Hands a purchase of the product to the store, which answers through onPurchaseFinished.
   * Nothing while billing is not ready or the product has no SKU.
   */
  public void purchase(Activity activity, ProductInfo product) {
    if (billingReady && product.sku != null) {
      billing.purchase(activity, new ProductOrder(product.sku, product.kind), null);
    }
  }

  /**
   * Asks the store again for the user's purchases.
   */
  void refresh() {
    if (billingReady) {
      billing.restorePurchases();
    }
  }

  @Override
  public void onSetupFinished(int result) {
    billingReady = result == 0;
  }

  @Override
  public void onProductsLoaded(int result, Collection<ProductOrder> loaded) {
    LongSparseArray<ProductOrder> states = new LongSparseArray<>();
    StateCallback callback;
    synchronized (queried) {
      callback = stateCallback;
      stateCallback = null;
      if (result == 0 && loaded != null) {
        for (ProductOrder order : loaded) {
          OwnershipChecker.record(order);
          for (ProductInfo product : queried) {
            if (order.sku != null && order.sku.equals(product.sku)) {
              states.put(product.id, order);
            }
          }
        }
      }
    }
    if (callback != null) {
      callback.onPurchaseStateChanged(result == 0 ? 1 : 0, states);
    }
  }

  @Override
  public void onPurchaseFinished(int result, ProductOrder order) {
    for (ProductInfo product : ApplicationManager.getInstance().productStore) {
      if (order.sku != null && order.sku.equals(product.sku)) {
        purchaseCallback.onPurchaseComplete(result, product);
        return;
      }
    }
  }

  @Override
  public void onPurchasesUpdated(int result, boolean changed) {
    if (changed) {
      ApplicationManager.getInstance().productStore.refresh();
    }
  }
}
