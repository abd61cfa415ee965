package com.galdelia.android;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

/** Handles the result of an in-app or subscription purchase query. */
public final class PurchaseQueryListener implements PurchasesResponseListener {
    public final PlayBillingAutoTracker tracker;
    public final String productType;
    public final BillingClient billingClient;

    public PurchaseQueryListener(
            PlayBillingAutoTracker tracker, String productType, BillingClient billingClient) {
        this.tracker = tracker;
        this.productType = productType;
        this.billingClient = billingClient;
    }

    @Override
    public final void onQueryPurchasesResponse(BillingResult result, List purchases) {
        QueryPurchasesTask task =
                new QueryPurchasesTask(tracker, productType, result, purchases, billingClient);
        // Runs the task on the billing callback thread. A RuntimeException or LinkageError from it
        // is logged under the GaldeliaSDK tag and not rethrown, so it never reaches the billing
        // client.
        try {
            task.run();
        } catch (RuntimeException | LinkageError e) {
            Log.e("GaldeliaSDK", "Auto tracking: callback failed", e);
        }
    }

}
