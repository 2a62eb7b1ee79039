/*
 * Connects the Amazon in-app purchasing SDK to the app's BillingService interface and reports
 * every outcome through a BillingCallback as an integer code: 0 on success, 1 when the store
 * request fails, and 3 when backend verification fails. setup must run first, because it stores
 * the callback and registers this object as the SDK listener. purchase, queryProducts and
 * restorePurchases only start SDK requests, and their answers arrive later in the on…Response
 * methods. Successful purchases and restored receipts are packed into Base64-encoded JSON and sent
 * to the backend through FulfillmentService before the result is reported.
 */
package com.alvavex.svenbenny.billing.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.alvavex.svenbenny.billing.BillingCallback;
import com.alvavex.svenbenny.billing.BillingService;
import com.alvavex.svenbenny.billing.ProductOrder;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

@SuppressWarnings("rawtypes")
public final class PurchaseManager implements PurchasingListener, BillingService {
    /**
     * Assigned in setup before the listener is registered, so it is set by the time any SDK
     * response can arrive.
     */
    BillingCallback callback;
    // SKUs of pending purchases, used when a failed response carries no receipt
    private Map<RequestId, String> requestSkus = new HashMap<>();

    /**
     * User data responses are ignored, because purchase and update responses carry their own
     * UserData.
     */
    @Override
    public final void onUserDataResponse(UserDataResponse response) {}

    @Override
    public final void onProductDataResponse(ProductDataResponse response) {
        if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
            // On failure the callback receives a null collection, so it has to handle null.
            callback.onProductsLoaded(1, (Collection) null);
        } else {
            // Only the SUCCESSFUL case reaches this branch, so i is always 0 here.
            int i = response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL ? 0 : 1;
            Map<String, Product> productData = response.getProductData();
            Collection<ProductOrder> collection = new ArrayList<>();
            // Each map key is a SKU, and its product type becomes a ProductOrder code through
            // toTypeCode, alongside the store's price.
            for (Map.Entry<String, Product> entry: productData.entrySet()) {
                int typeCode = toTypeCode(entry.getValue().getProductType());
                collection.add(new ProductOrder(entry.getKey(), typeCode, entry.getValue().getPrice()));
            }
            callback.onProductsLoaded(i, collection);
        }
    }

    @Override
    public final void onPurchaseResponse(PurchaseResponse response) {
        final Receipt receipt = response.getReceipt();
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            // The order is built before the asynchronous work so that both subscriber paths report
            // the same SKU and type code.
            final ProductOrder order = new ProductOrder(receipt.getSku(), toTypeCode(receipt.getProductType()));
            final UserData userData = response.getUserData();
            // defer builds the JSON and picks the backend call only on subscription, which happens
            // on the io scheduler; a JSONException becomes an error Observable that ends in the
            // error handler with code 3.
            Observable.defer(new Func0() {
                @Override
                public final Object call() {
                    JSONObject object;
                    try {
                        object = new JSONObject();
                        object.put("userId", userData.getUserId());
                        object.put("token", receipt.getReceiptId());
                        object.put("itemType", receipt.getProductType().toString());
                        object.put("sku", receipt.getSku());
                    } catch (JSONException ex) {
                        return Observable.error(ex);
                    }
                    Observable<Response<Void>> verification;
                    // Entitlements go to verifyAmazonIssuePurchase with the receipt JSON
                    // Base64-encoded under the key "receipt"; flag 0 is Base64.DEFAULT.
                    if (receipt.getProductType() == ProductType.ENTITLED) {
                        String s = Base64.encodeToString(object.toString().getBytes(), 0);
                        FulfillmentService service = FulfillmentService.getInstance();
                        String sku = receipt.getSku();
                        Map<String, Object> map = new HashMap<String, Object>(1);
                        map.put("receipt", s);
                        verification = service.backendService.verifyAmazonIssuePurchase(sku, map);
                    } else if (receipt.getProductType() == ProductType.SUBSCRIPTION) {
                        try {
                            JSONObject period = new JSONObject();
                            period.put("startDate", formatDate(receipt.getPurchaseDate()));
                            period.put("endDate", formatDate(receipt.getCancelDate()));
                            object.put("subscriptionPeriod", period);
                        } catch (JSONException ex) {
                            return Observable.error(ex);
                        }
                        String s = Base64.encodeToString(object.toString().getBytes(), 0);
                        FulfillmentService service = FulfillmentService.getInstance();
                        String sku = receipt.getSku();
                        Map<String, Object> map = new HashMap<String, Object>(1);
                        map.put("receipt", s);
                        verification = service.backendService.verifyAmazonSubscriptionPurchase(sku, map);
                    } else {
                        // Consumables and any other type get Observable.empty(), which calls
                        // neither Action1, so no onPurchaseFinished is reported for them.
                        verification = Observable.empty();
                    }
                    return verification;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1() {
                @Override
                public final void call(Object value) {
                    Response result = (Response) value;
                    // A non-2xx backend response keeps code 3 and skips notifyFulfillment, so
                    // Amazon is not told the item was fulfilled.
                    int i = 3;
                    if (result.isSuccessful()) {
                        i = 0;
                        // Amazon is told the SKU is fulfilled only after the backend has accepted
                        // the receipt.
                        PurchasingService.notifyFulfillment(receipt.getSku(), FulfillmentResult.FULFILLED);
                    }
                    callback.onPurchaseFinished(i, order);
                }
            }, new Action1() {
                @Override
                public final void call(Object value) {
                    // Any error in the chain, whether JSON building, network or the backend call,
                    // reports code 3 with the same order.
                    callback.onPurchaseFinished(3, order);
                }
            });
        } else {
            // A failed response may carry no receipt, so the SKU recorded by purchase() is used
            // and removed; if neither exists, the order gets a null SKU.
            String s = receipt != null ? receipt.getSku() :
                    requestSkus.remove(response.getRequestId());
            callback.onPurchaseFinished(1, new ProductOrder(s));
        }
    }

    @Override
    public final void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            callback.onPurchasesUpdated(1, false);
        }
        // Each receipt becomes Base64 of its own JSON with the same fields as a purchase. toList
        // gathers them, the list is wrapped as {"receipts": [...]} and Base64-encoded again, and
        // the backend gets one doubly encoded string under "updates". With no receipts, toList
        // still emits an empty list, so an empty array is sent.
        Observable.from(response.getReceipts())
                .map(new Func1() {
                    @Override
                    public final Object call(Object value) {
                        Receipt receipt = (Receipt)value;
                        JSONObject object;
                        try {
                            object = new JSONObject();
                            object.put("userId", response.getUserData().getUserId());
                            object.put("token", receipt.getReceiptId());
                            object.put("itemType", receipt.getProductType().toString());
                            object.put("sku", receipt.getSku());
                            if (receipt.getProductType() == ProductType.SUBSCRIPTION) {
                                JSONObject period = new JSONObject();
                                period.put("startDate", formatDate(receipt.getPurchaseDate()));
                                period.put("endDate", formatDate(receipt.getCancelDate()));
                                object.put("subscriptionPeriod", period);
                            }
                        } catch (JSONException ex) {
                            // Exceptions.propagate rethrows the checked JSONException unchecked,
                            // so it reaches the error Action1 and is reported as code 1.
                            throw Exceptions.propagate(ex);
                        }
                        return new String(Base64.encode(object.toString().getBytes(), 0));
                    }
                })
                .toList()
                .map(new Func1() {
                    @Override
                    public final Object call(Object value) {
                        List<String> list = (List<String>)value;
                        JSONObject object = new JSONObject();
                        JSONArray array = new JSONArray();
                        for (String s : list) {
                            array.put(s);
                        }
                        try {
                            object.put("receipts", array);
                        } catch (JSONException ex) {
                            throw Exceptions.propagate(ex);
                        }
                        return Base64.encodeToString(object.toString().getBytes(), 0);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(new Func1() {
                    @Override
                    public final Object call(Object value) {
                        String s = (String)value;
                        FulfillmentService service = FulfillmentService.getInstance();
                        Map<String, Object> map = new HashMap<String, Object>(1);
                        map.put("updates", s);
                        return service.backendService.updateAmazonPurchases(map);
                    }
                })
                .subscribe(new Action1() {
                    @Override
                    public final void call(Object value) {
                        Response result = (Response)value;
                        // A 2xx response reports 0 with true; any other HTTP status reports 3 with
                        // false.
                        if (result.isSuccessful()) {
                            callback.onPurchasesUpdated(0, true);
                        } else {
                            callback.onPurchasesUpdated(3, false);
                        }
                    }
                }, new Action1() {
                    @Override
                    public final void call(Object value) {
                        callback.onPurchasesUpdated(1, false);
                    }
                });
        // The next page is requested with reset false, so the SDK continues from the last offset;
        // each page makes its own backend request and its own onPurchasesUpdated call.
        if (response.hasMore())
            PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    public final void setup(Context context, String s, BillingCallback callback) {
        this.callback = callback;
        PurchasingService.registerListener(context.getApplicationContext(), this);
        this.callback.onSetupFinished(0);
    }

    @Override
    public final void purchase(Activity activity, ProductOrder order, String s) {
        String sku = order.sku;
        // Only the SKU is used; the returned request id maps back to it for failed responses that
        // arrive without a receipt.
        RequestId id = PurchasingService.purchase(sku);
        requestSkus.put(id, sku);
    }

    @Override
    public final void handleActivityResult(int requestCode, int resultCode, Intent intent) {}

    @Override
    public final void dispose() {}

    @Override
    public final void queryProducts(Collection<ProductOrder> collection) {
        if (collection.isEmpty()) {
            callback.onProductsLoaded(1, collection);
        }
        // The set removes duplicate SKUs before the request; results arrive in
        // onProductDataResponse.
        Set<String> set = new HashSet<>();
        for (ProductOrder order : collection) {
            set.add(order.sku);
        }
        PurchasingService.getProductData(set);
    }

    @Override
    public final void restorePurchases() {
        // reset true asks for the purchase history from its start; later pages in
        // onPurchaseUpdatesResponse pass false.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public final boolean consume(ProductOrder order) throws UnsupportedOperationException {
        // Consumption is not offered through this service, so callers must expect this exception.
        throw new UnsupportedOperationException();
    }

    // Maps Amazon product types to the type codes used by ProductOrder
    private static int toTypeCode(ProductType type) {
        // Unmatched types keep -1; the codes are 0 for entitled, 1 for subscription and 2 for
        // consumable, and a null type throws NullPointerException in the switch.
        int i = -1;
        switch (type) {
            case CONSUMABLE:
                i = 2;
                break;
            case ENTITLED:
                i = 0;
                break;
            case SUBSCRIPTION:
                i = 1;
                break;
        }
        return i;
    }

    private static String formatDate(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
        // this runs on io threads; Locale.US keeps the digits ASCII, the default time zone
        // applies, and null stays null.
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

}
