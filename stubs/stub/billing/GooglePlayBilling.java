/*
 * Stand-in for Google Play billing, which the first commit has no implementation of and which
 * cannot run here. It answers as a store where nothing has been paid for: every queried product is
 * purchasable and not owned, and a purchase fails. Only a test's own call to markPurchased makes a
 * SKU owned.
 */
package stub.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alvavex.svenbenny.billing.BillingCallback;
import com.alvavex.svenbenny.billing.BillingService;
import com.alvavex.svenbenny.billing.ProductOrder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GooglePlayBilling implements BillingService {
    private static final Set<String> owned = new HashSet<>();
    private BillingCallback callback;

    /** For tests only: the store reports this SKU as owned from now on. */
    public static synchronized void markPurchased(String sku) {
        owned.add(sku);
    }

    /** For tests only: forget every marked purchase. */
    public static synchronized void reset() {
        owned.clear();
    }

    @Override
    public void setup(Context context, String key, BillingCallback callback) {
        this.callback = callback;
        callback.onSetupFinished(0);
    }

    @Override
    public void purchase(Activity activity, ProductOrder order, String payload) {
        callback.onPurchaseFinished(1, order);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public void queryProducts(Collection<ProductOrder> orders) {
        List<ProductOrder> answer = new ArrayList<>();
        synchronized (GooglePlayBilling.class) {
            for (ProductOrder order : orders) {
                ProductOrder state = new ProductOrder(order.sku, order.type);
                state.state = owned.contains(order.sku) ? 2 : 1;
                answer.add(state);
            }
        }
        callback.onProductsLoaded(0, answer);
    }

    @Override
    public void restorePurchases() {
        callback.onPurchasesUpdated(0, false);
    }

    @Override
    public boolean consume(ProductOrder order) {
        throw new UnsupportedOperationException();
    }
}
