/*
 * Bridges Google Play Billing results and price queries to a Unity object named "IAPLogger"
 * through UnitySendMessage. Initialize must run first. It builds the single static instance with
 * its purchase cache and stores the BillingClient that every static method reaches through
 * sInstance. HandlePurchase forwards each purchase's receipt and signature and caches the purchase
 * by product id. getSubscriptionPrice reads that cache to decide whether a free-trial phase still
 * applies, and getItemPrice reports one-time prices. Prices arrive asynchronously as
 * "micros;currency" strings.
 */
package com.alvolor.plugins.iaplogger;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.time.Instant;
import java.time.Period;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPLoggerHelper {

    /**
     * Null until Initialize; any static method called earlier throws NullPointerException.
     */
    private static IAPLoggerHelper sInstance = null;
    private BillingClient mBillingClient;
    /**
     * Keyed by the receipt's productId, so a later purchase of the same product replaces the
     * earlier one. A new Initialize starts an empty cache.
     */
    private HashMap<String, Purchase> mCachedPurchases;

    public static void Initialize(BillingClient newBillingClient) {
        sInstance = new IAPLoggerHelper();
        sInstance.mCachedPurchases = new HashMap<String, Purchase>();
        sInstance.internalInitialize(newBillingClient);
    }

    private void internalInitialize(BillingClient newBillingClient) {
        mBillingClient = newBillingClient;
    }

    public static void HandlePurchase(BillingResult billingResult, List<Purchase> purchases) {
        sInstance.HandlePurchaseInternal(billingResult, purchases);
    }

    private void HandlePurchaseInternal(BillingResult billingResult, List<Purchase> purchases) {

        try {
            // A null list is reported as a single failure carrying the BillingResult text; a
            // non-null list is handled item by item, whatever the response code.
            if (purchases == null) {
                UnityPlayer.UnitySendMessage("IAPLogger", "OnFailedPurchase", billingResult.toString());
            }
            else {
                for (Purchase purchase : purchases) {
                    if (purchase != null) {
                        // The same original JSON is sent as the receipt and parsed for the
                        // productId used as the cache key.
                        String receipt = purchase.getOriginalJson();
                        JSONObject json = new JSONObject();
                        json.put("receipt", receipt);
                        json.put("signature", purchase.getSignature());
                        JSONObject purchaseData = new JSONObject(receipt);
                        // getString throws JSONException when productId is absent. The catch below
                        // then ends the loop, so neither this purchase's success message nor any
                        // later purchase in the list is sent.
                        mCachedPurchases.put(purchaseData.getString("productId"), purchase);
                        UnityPlayer.UnitySendMessage("IAPLogger", "OnSuccessfulPurchase", json.toString());
                    }
                    else {
                        UnityPlayer.UnitySendMessage("IAPLogger", "OnFailedPurchase", billingResult.toString());
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void getSubscriptionPrice(String itemID) {
        // An empty id returns at once and sends nothing to Unity.
        if(itemID.equals(""))
            return;
        QueryProductDetailsParams productDetails = QueryProductDetailsParams.newBuilder()
                .setProductList(
                        ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(itemID)
                                        .setProductType(BillingClient.ProductType.SUBS)
                                        .build()))
                .build();

        // The query is asynchronous; this method returns before any price is sent.
        sInstance.mBillingClient.queryProductDetailsAsync(productDetails, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                // A null or empty result sends no message, so Unity gets no reply for that id.
                if (productDetailsList != null && !productDetailsList.isEmpty()) {
                    for (ProductDetails productDetails : productDetailsList) {
                        ProductDetails.SubscriptionOfferDetails offerDetails = null;
                        if (productDetails.getSubscriptionOfferDetails() != null) {
                            // Only the first offer of each product is considered.
                            offerDetails = productDetails.getSubscriptionOfferDetails().get(0);
                        }
                        long productPrice = 0;
                        boolean isFreeTrial = false;
                        boolean isPurchased = false;
                        if (offerDetails != null) {
                            ProductDetails.PricingPhases phases = offerDetails.getPricingPhases();
                            ProductDetails.PricingPhase phase = phases.getPricingPhaseList().get(0);
                            productPrice = phase.getPriceAmountMicros();
                            // A first phase priced at zero micros is treated as a free trial.
                            isFreeTrial = productPrice == 0;

                            // A product without a cached purchase counts as not purchased.
                            Purchase cachedPurchase = sInstance.mCachedPurchases.get(itemID);
                            if (cachedPurchase != null) {
                                try {
                                    // Duration.parse accepts only day and time forms such as
                                    // "P3D", and week, month or year periods such as "P1M" throw
                                    // and take the Period branch. For example, "P3D" marks a
                                    // purchase active for 259,200,000 ms after its purchase time.
                                    Duration period = Duration.parse(phase.getBillingPeriod());
                                    long expiryTime = cachedPurchase.getPurchaseTime() + period.toMillis();
                                    isPurchased = System.currentTimeMillis() < expiryTime;
                                } catch (Exception e) {
                                    Period period = Period.parse(phase.getBillingPeriod());
                                    Instant purchasedInstant = Instant.ofEpochMilli(cachedPurchase.getPurchaseTime());
                                    // The period is added to the purchase date in the system time
                                    // zone and cut to that day's start. For example, a purchase at
                                    // 14:00 on the 15th with "P1M" stays active until midnight
                                    // starting the 15th of the next month, both ends inclusive.
                                    Instant expiryInstant = purchasedInstant.atZone(ZoneId.systemDefault()).toLocalDate().plus(period).atStartOfDay(ZoneId.systemDefault()).toInstant();
                                    Instant utcTime = Instant.now();
                                    isPurchased = !utcTime.isBefore(purchasedInstant) && !utcTime.isAfter(expiryInstant);
                                }
                            }

                            // In a trial with no active cached purchase, the second phase's price
                            // is reported instead. For example, phases of 0 and 4,990,000 micros
                            // yield "4990000;<currency>". With an active purchase, 0 is reported.
                            if (isFreeTrial && !isPurchased) {
                                productPrice = phases.getPricingPhaseList().get(1).getPriceAmountMicros();
                            }

                            // The currency always comes from the first phase, even when the price
                            // came from the second.
                            UnityPlayer.UnitySendMessage("IAPLogger","SaveItemPrice", String.valueOf(productPrice) + ";" + phase.getPriceCurrencyCode());
                        }
                        else {
                            // A product with no subscription offers is reported as "-1;N/A".
                            UnityPlayer.UnitySendMessage("IAPLogger","SaveItemPrice", "-1;N/A");
                        }
                    }

                }
            }
        });
    }

    public static void getItemPrice(String itemID) {
        if(itemID.equals(""))
            return;
        QueryProductDetailsParams productDetails = QueryProductDetailsParams.newBuilder()
                .setProductList(
                        ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(itemID)
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()))
                .build();

        sInstance.mBillingClient.queryProductDetailsAsync(productDetails, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                // A null or empty result sends no message for this id.
                if (productDetailsList != null && productDetailsList.size() > 0) {
                    for (ProductDetails productDetails : productDetailsList) {
                        // Prices are in micros, so 990,000 is 0.99 units of the currency code that
                        // follows the semicolon.
                        UnityPlayer.UnitySendMessage("IAPLogger","SaveItemPrice", String.valueOf(productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros()) + ";" + productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                    }
                }
            }
        });
    }
}
