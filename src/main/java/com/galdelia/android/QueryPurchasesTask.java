/*
 * Handles a completed purchase query for one product type. It first drops the type from the
 * tracker's pending set and timestamps when that set empties. On an OK response it filters
 * purchased entries: the first query per type only marks their tokens as reported and seeds the
 * type, and later queries keep only tokens not yet reported. Subscriptions are sent as a parameter
 * map through the SDK callback, while in-app purchases start a product-details query whose
 * listener is a proxy around a PurchaseDetailsCallback.
 */
package com.galdelia.android;

import android.os.SystemClock;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.galdelia.android.store.ReportedPurchaseStore;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import unnamed.ListenerInvocationHandler;

/** Runs when a purchase query completes: seeds or filters reported purchases and reports the new ones. */
public final class QueryPurchasesTask implements Runnable {
    public final PlayBillingAutoTracker tracker;
    public final String productType;
    public final BillingResult result;
    public final List purchases;
    public final BillingClient billingClient;

    public QueryPurchasesTask(
            PlayBillingAutoTracker tracker, String productType, BillingResult result,
            List purchases, BillingClient billingClient) {
        this.tracker = tracker;
        this.productType = productType;
        this.result = result;
        this.purchases = purchases;
        this.billingClient = billingClient;
    }

    @Override
    public final void run() {
        // This bookkeeping runs before the response code check, so a failed query is still removed
        // from the pending set. The timestamp is recorded only when no type is left pending: with
        // INAPP and SUBS both pending, only the second completion sets it.
        synchronized (tracker.lock) {
            tracker.pendingQueries.remove(productType);
            if (tracker.pendingQueries.isEmpty()) {
                tracker.lastQueryCompletedAt = SystemClock.elapsedRealtime();
            }
        }

        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.d("GaldeliaSDK", "Auto tracking: purchase query failed " + result);
            return;
        }

        ReportedPurchaseStore store = tracker.purchaseStore;
        List newPurchases = new ArrayList();
        // A null purchase list skips seeding, so the type stays unseeded and a later query seeds
        // it instead.
        if (purchases != null) {
            boolean seeded;
            // The seeded flag is read while holding the store's monitor, under the key seeded_
            // followed by the product type.
            synchronized (store) {
                seeded = store.preferences.getBoolean("seeded_".concat(productType), false);
            }
            Iterator it = purchases.iterator();
            while (it.hasNext()) {
                Purchase purchase = (Purchase) it.next();
                // Only PURCHASED entries with at least one product ID count; pending entries or
                // entries with no products are neither marked nor reported.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                        !purchase.getProducts().isEmpty()) {
                    if (!seeded) {
                        // First query for this product type: existing purchases are recorded, not reported.
                        store.markReported(purchase.getPurchaseToken());
                        continue;
                    }
                    if (!store.isReported(purchase.getPurchaseToken())) {
                        newPurchases.add(purchase);
                    }
                }
            }
            // Seeding happens after the loop, so on the first query every purchased token is
            // marked but none is reported; for example, two existing purchases give zero reports.
            if (!seeded) {
                store.markSeeded(productType);
            }
        }

        Iterator newIt = newPurchases.iterator();
        while (newIt.hasNext()) {
            Purchase purchase = (Purchase) newIt.next();
            // Only the first product ID of each purchase is used, in both branches.
            if (BillingClient.ProductType.SUBS.equals(productType)) {
                HashMap params = GaldeliaSDK.buildPurchaseParams(
                        purchase.getProducts().get(0),
                        purchase.getPurchaseToken(),
                        null,
                        null,
                        purchase.getPurchaseTime(),
                        purchase.getOriginalJson(),
                        purchase.getSignature());
                // A null map from buildPurchaseParams means nothing is reported for that
                // subscription.
                if (params != null) {
                    GaldeliaSDK$2 callback = tracker.sdkCallback;
                    callback.a.runAsync(new ReportMapTask(callback, params));
                }
            } else {
                // The details query always asks for the INAPP type with just this one product ID.
                String productId = purchase.getProducts().get(0);
                PurchaseDetailsCallback detailsCallback = new PurchaseDetailsCallback(tracker, purchase);
                // The listener is bridged to the callback through a dynamic proxy.
                billingClient.queryProductDetailsAsync(
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(Collections.singletonList(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(productId)
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()))
                                .build(),
                        (ProductDetailsResponseListener) Proxy.newProxyInstance(
                                ProductDetailsResponseListener.class.getClassLoader(),
                                new Class[]{ProductDetailsResponseListener.class},
                                new ListenerInvocationHandler(detailsCallback, 2)));
            }
        }
    }
}
