/*
 * Stand-in for Google Play Billing's product details: an in-app product's one-time offer, or a
 * subscription's offer with its pricing phases (none when the product has no phases).
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductDetails {
    private final PlayStore.Product product;

    ProductDetails(PlayStore.Product product) {
        this.product = product;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return product.type.equals(BillingClient.ProductType.INAPP) ? new OneTimePurchaseOfferDetails(product) : null;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        if (!product.type.equals(BillingClient.ProductType.SUBS) || product.phasePrices.length == 0) return null;
        return Collections.singletonList(new SubscriptionOfferDetails(product));
    }

    public static final class OneTimePurchaseOfferDetails {
        private final PlayStore.Product product;

        OneTimePurchaseOfferDetails(PlayStore.Product product) {
            this.product = product;
        }

        public long getPriceAmountMicros() { return product.phasePrices[0]; }
        public String getPriceCurrencyCode() { return product.currency; }
    }

    /**
     * Carries only pricing phases, while the real offer also gives an offer token, base plan id
     * and offer tags, and a real product may list several offers.
     */
    public static final class SubscriptionOfferDetails {
        private final PricingPhases phases;

        SubscriptionOfferDetails(PlayStore.Product product) {
            List<PricingPhase> list = new ArrayList<>();
            for (int i = 0; i < product.phasePrices.length; i++) {
                list.add(new PricingPhase(product.phasePrices[i], product.billingPeriods[i], product.currency));
            }
            phases = new PricingPhases(list);
        }

        public PricingPhases getPricingPhases() { return phases; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) {
            this.list = list;
        }

        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static final class PricingPhase {
        private final long priceMicros;
        private final String billingPeriod;
        private final String currency;

        PricingPhase(long priceMicros, String billingPeriod, String currency) {
            this.priceMicros = priceMicros;
            this.billingPeriod = billingPeriod;
            this.currency = currency;
        }

        public long getPriceAmountMicros() { return priceMicros; }
        public String getBillingPeriod() { return billingPeriod; }
        public String getPriceCurrencyCode() { return currency; }
    }
}
