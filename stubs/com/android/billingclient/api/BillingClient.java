/*
 * Stand-in for Google Play Billing's client (the Play Store cannot be had here). It answers from
 * PlayStore, which plays the store, and every answer reaches the listener the caller gave on the
 * main thread, as the real client's do. Before startConnection, and after endConnection, calls
 * answer SERVICE_DISCONNECTED.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {}
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {}
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) {
            this.context = context;
        }

        /**
         * Changes nothing here, while the real builder's build throws IllegalArgumentException
         * unless this was called and a purchases listener was set.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener purchasesListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesListener) {
        this.context = context;
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    private BillingResult result() {
        return BillingResult.of(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /**
     * Always ends setup with OK and never calls onBillingServiceDisconnected, whereas the real
     * client can report setup errors and lost connections.
     */
    public void startConnection(final BillingClientStateListener listener) {
        main.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final BillingResult result = result();
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : ready ? params.skus : Collections.<String>emptyList()) {
            PlayStore.Product product = PlayStore.product(sku, params.type);
            if (product != null) found.add(new SkuDetails(product));
        }
        main.post(() -> listener.onSkuDetailsResponse(result, found));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final BillingResult result = result();
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : ready ? params.products : Collections.<QueryProductDetailsParams.Product>emptyList()) {
            PlayStore.Product product = PlayStore.product(wanted.productId, wanted.productType);
            if (product != null) found.add(new ProductDetails(product));
        }
        main.post(() -> listener.onProductDetailsResponse(result, found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult result = result();
        final List<Purchase> found = ready ? PlayStore.owned(params.productType) : new ArrayList<Purchase>();
        main.post(() -> listener.onQueryPurchasesResponse(result, found));
    }

    /**
     * Lists only purchases still owned, while the real history also holds the latest purchase of
     * products since consumed or expired.
     */
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, final PurchaseHistoryResponseListener listener) {
        final BillingResult result = result();
        final List<PurchaseHistoryRecord> found = new ArrayList<>();
        for (Purchase purchase : ready ? PlayStore.owned(params.productType) : new ArrayList<Purchase>()) {
            found.add(new PurchaseHistoryRecord(purchase.getOriginalJson()));
        }
        main.post(() -> listener.onPurchaseHistoryResponse(result, found));
    }

    /** Plays the store's purchase screen; its outcome reaches the client's purchases listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored and no screen is shown: the outcome comes at once from
        // PlayStore, where the real client opens Google Play's purchase UI.
        if (!ready) return result();
        PlayStore.Product product = params.skuDetails.product;
        Purchase owned = PlayStore.ownedPurchase(product.id);
        final BillingResult outcome;
        final List<Purchase> purchases;
        if (owned != null) {
            outcome = BillingResult.of(BillingResponseCode.ITEM_ALREADY_OWNED);
            purchases = Collections.singletonList(owned);
        } else if (PlayStore.takePayment()) {
            outcome = BillingResult.of(BillingResponseCode.OK);
            purchases = Collections.singletonList(PlayStore.own(context, product.id, System.currentTimeMillis(), false));
        } else {
            outcome = BillingResult.of(BillingResponseCode.USER_CANCELED);
            purchases = null;
        }
        main.post(() -> purchasesListener.onPurchasesUpdated(outcome, purchases));
        return BillingResult.of(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result = !ready ? result()
                : BillingResult.of(PlayStore.acknowledge(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        main.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final BillingResult result = !ready ? result()
                : BillingResult.of(PlayStore.consume(params.purchaseToken) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        main.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }
}
