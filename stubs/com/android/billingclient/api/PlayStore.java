/*
 * Stand-in for the Google Play Store behind Google Play Billing, which cannot be had here. It
 * keeps the products registered with it and the purchases owned on this device. It answers
 * unpaid: a purchase flow ends as cancelled unless a test's own call to payNextPurchase has set
 * the next one as paid, and only a test's own call to own sets a purchase as owned.
 */
package com.android.billingclient.api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayStore {
    static final class Product {
        final String id;
        final String type;
        final String currency;
        final long[] phasePrices;
        final String[] billingPeriods;

        Product(String id, String type, String currency, long[] phasePrices, String[] billingPeriods) {
            this.id = id;
            this.type = type;
            this.currency = currency;
            this.phasePrices = phasePrices;
            this.billingPeriods = billingPeriods;
        }
    }

    private static final Map<String, Product> products = new LinkedHashMap<>();
    /** Owned purchases by token. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static boolean payNext;
    private static int orders;

    private PlayStore() {}

    /** Registers an in-app product, or a subscription with one pricing phase. */
    public static void addProduct(String productId, String type, String currency, long priceMicros) {
        addProduct(productId, type, currency, new long[]{priceMicros}, new String[]{type.equals(BillingClient.SkuType.SUBS) ? "P1M" : null});
    }

    /** Registers a product whose offer has these pricing phases; none means no offer. */
    public static void addProduct(String productId, String type, String currency, long[] phasePrices, String[] billingPeriods) {
        products.put(productId, new Product(productId, type, currency, phasePrices, billingPeriods));
    }

    /** The next purchase flow is paid. */
    public static void payNextPurchase() {
        payNext = true;
    }

    /** A purchase of a registered product already owned on this device. */
    public static Purchase own(Context context, String productId, long purchaseTime, boolean acknowledged) {
        Purchase purchase = purchase("GPA.3300-" + (++orders), context.getPackageName(), productId, purchaseTime,
                acknowledged, "token-" + UUID.randomUUID());
        owned.put(purchase.getPurchaseToken(), purchase);
        return purchase;
    }

    public static void reset() {
        products.clear();
        owned.clear();
        payNext = false;
    }

    static Product product(String productId, String type) {
        Product product = products.get(productId);
        return product != null && product.type.equals(type) ? product : null;
    }

    static boolean takePayment() {
        boolean paid = payNext;
        payNext = false;
        return paid;
    }

    static Purchase ownedPurchase(String productId) {
        for (Purchase purchase : owned.values()) {
            if (purchase.getSkus().contains(productId)) return purchase;
        }
        return null;
    }

    static List<Purchase> owned(String type) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned.values()) {
            if (products.get(purchase.getSkus().get(0)).type.equals(type)) found.add(purchase);
        }
        return found;
    }

    static boolean acknowledge(String token) {
        Purchase purchase = owned.get(token);
        if (purchase == null) return false;
        owned.put(token, purchase(purchase.getOrderId(), purchase.getPackageName(), purchase.getSkus().get(0), purchase.getPurchaseTime(), true, token));
        return true;
    }

    static boolean consume(String token) {
        return owned.remove(token) != null;
    }

    private static Purchase purchase(String orderId, String packageName, String productId, long time, boolean acknowledged, String token) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", orderId)
                    .put("packageName", packageName)
                    .put("productId", productId)
                    .put("purchaseTime", time)
                    .put("purchaseState", 0)
                    .put("purchaseToken", token)
                    .put("acknowledged", acknowledged);
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
