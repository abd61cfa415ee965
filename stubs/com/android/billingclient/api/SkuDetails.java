/*
 * Stand-in for Google Play Billing's product details of the SKU API: a registered product's id
 * and its recurring (last phase) price.
 */
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class SkuDetails {
    final PlayStore.Product product;

    SkuDetails(PlayStore.Product product) {
        this.product = product;
    }

    public String getSku() {
        return product.id;
    }

    public long getPriceAmountMicros() {
        return product.phasePrices[product.phasePrices.length - 1];
    }

    public String getPriceCurrencyCode() {
        return product.currency;
    }

    public String getPrice() {
        // Always US-formatted here, unlike Play Billing, which returns the store's formatted price
        // string.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(product.currency));
        return format.format(getPriceAmountMicros() / 1e6);
    }
}
