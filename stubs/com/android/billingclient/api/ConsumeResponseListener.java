/*
 * Stand-in for Google Play Billing (com.android.billingclient.api): the Play Store cannot be had
 * here. See PlayStore, which plays the store.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
