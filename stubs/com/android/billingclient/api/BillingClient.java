// Stand-in for Google Play Billing (BillingClient): answers unpaid; no real store. It connects at
// once, lists the requested SKUs with a price, owns no purchases, and ends every purchase flow
// with USER_CANCELED and no purchases. Callbacks run on the main thread. The one seam: a test may
// call setStore with a Store that pays; main code never does, so the unpaid store stays.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.VisibleForTesting;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public interface Store {
        default List<Purchase> buy(SkuDetails skuDetails) {
            return null;
        }

        default List<Purchase> owned(String skuType) {
            return Collections.emptyList();
        }

        default int consume(String purchaseToken) {
            return BillingResponseCode.ITEM_NOT_OWNED;
        }
    }

    private static final Store UNPAID = new Store() {
    };
    private static volatile Store store = UNPAID;

    @VisibleForTesting
    public static void setStore(Store testStore) {
        store = testStore == null ? UNPAID : testStore;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The Context is ignored, so the builder keeps only the listener.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(null);
        return new Purchase.PurchasesResult(new ArrayList<>(store.owned(skuType)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        boolean connected = ready;
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                // Every SKU here gets the same fixed price and no title or description, while
                // Google Play Billing returns each product's own details as set in the Play
                // Console.
                details.add(new SkuDetails(new JSONObject().put("productId", sku)
                        .put("type", params.getSkuType()).put("price", "\u00a5120").toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> detailsListener.onSkuDetailsResponse(connected
                ? new BillingResult(BillingResponseCode.OK)
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), connected ? details : null));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails sku = params.skuDetails();
        int launch = !ready ? BillingResponseCode.SERVICE_DISCONNECTED
                : sku == null ? BillingResponseCode.DEVELOPER_ERROR : BillingResponseCode.OK;
        List<Purchase> paid = launch == BillingResponseCode.OK ? store.buy(sku) : null;
        int code = launch != BillingResponseCode.OK ? launch
                : paid == null ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK;
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(code), paid));
        return new BillingResult(launch);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        String token = params.getPurchaseToken();
        int code = ready ? store.consume(token) : BillingResponseCode.SERVICE_DISCONNECTED;
        main.post(() -> consumeListener.onConsumeResponse(new BillingResult(code), token));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }
}
