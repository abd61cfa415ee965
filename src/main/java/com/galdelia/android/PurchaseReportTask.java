/*
 * Reports one purchase through the tracker's SDK callback once its product details are known. Only
 * in-app purchases with a one-time offer go on; the first product ID, offer currency, quantity,
 * price converted from micros, original JSON and signature are handed to an InAppPurchaseTask that
 * is run asynchronously.
 */
package com.galdelia.android;

import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

/** Reports a single purchase to Galdelia once price details are known. */
public final class PurchaseReportTask implements Runnable {
    public final PlayBillingAutoTracker tracker;
    public final ProductDetails details;
    public final boolean inApp;
    public final Purchase purchase;

    public PurchaseReportTask(
            PlayBillingAutoTracker tracker, ProductDetails details, boolean inApp,
            Purchase purchase) {
        this.tracker = tracker;
        this.details = details;
        this.inApp = inApp;
        this.purchase = purchase;
    }

    @Override
    public final void run() {
        // Null details and details without a one-time offer both end up as a null offer, so both
        // take the skip branch.
        ProductDetails.OneTimePurchaseOfferDetails offer =
                details == null ? null : details.getOneTimePurchaseOfferDetails();
        if (!inApp || offer == null) {
            Log.d("GaldeliaSDK", "Auto tracking: no price for "
                    + purchase.getProducts().get(0) + ", skipping");
            return;
        }
        GaldeliaSDK$2 callback = tracker.sdkCallback;
        // Micros are divided by one million, e.g. 2990000 becomes 2.99.
        callback.a.runAsync(new InAppPurchaseTask(
                callback,
                purchase.getProducts().get(0),
                offer.getPriceCurrencyCode(),
                purchase.getQuantity(),
                offer.getPriceAmountMicros() / 1000000.0,
                purchase.getOriginalJson(),
                purchase.getSignature()));
    }

}
