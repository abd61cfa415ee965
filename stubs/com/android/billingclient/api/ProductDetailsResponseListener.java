/*
 * Stand-in for Google Play Billing (com.android.billingclient.api): the Play Store cannot be had
 * here. See PlayStore, which plays the store.
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
