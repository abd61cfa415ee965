/*
 * Bridges a Unity game to the Android billing library: static entry points called from Unity
 * forward to one shared instance, which queries prices, launches purchase flows, and acknowledges
 * or consumes purchases. initBilling must run first; it creates the instance and starts an
 * asynchronous connection whose setup callback fills the price caches and marks the helper ready.
 * Purchase results reach onPurchasesUpdated, go through handlePurchase, and end in
 * acknowledgePurchase or consumePurchase. Every outcome goes back to Unity as a UnitySendMessage
 * call, usually with a JSON string built from the purchase. Restore, subscription and pass queries
 * each re-query owned purchases and report their own results.
 */
package com.alvolor.unityplugins.iap;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PurchasesUpdatedListener so that the billing client's purchase callbacks can be
 * routed to onPurchasesUpdated.
 */
public class IapPlugin implements PurchasesUpdatedListener
{
    /**
     * When a purchase attempt fails with ITEM_ALREADY_OWNED for this SKU, isPurchaseStackyPremium
     * makes onPurchasesUpdated return without re-querying or reporting.
     */
    public static final String STACKY_PREMIUM_SKU = "com.alvolor.stackybirdandroid.premium.s5";
    /**
     * queryPlayPassPurchase looks for this value among the owned in-app SKUs.
     */
    public static final String PLAY_PASS_SKU = "com.alvolor.stackybirdandroid.playpass";
    /**
     * Becomes true as soon as any one of the three price queries answers, whatever its result;
     * launchPurchaseFlow and areProductPricesZero depend on it, and stopBillingClient clears it.
     */
    private boolean mIsHelperSetup = false;

    private BillingClient mBillingClient;

    /**
     * The three SKU lists are set by initialize; handlePurchase uses the non-consumable and
     * subscription lists to choose acknowledge over consume, and the price queries use all three.
     */
    private String[] mConsumableSkuList = new String[] {};
    private String[] mNonConsumableSkuList = new String[] {};
    private String[] mSubscriptionSkuList = new String[] {};

    /**
     * Every static entry point dereferences this instance, so initBilling must be called before
     * any of them; a new call to initBilling replaces it along with all its caches.
     */
    private static IapPlugin sInstance;
    private static final String TAG = "IapPlugin";
    private static final int RC_REQUEST = 11323;

    private String mConsumeSku;
    private StepEnum mStep = StepEnum.Null;

    private Map<String, Purchase> mOwnedItems = new HashMap<String, Purchase>();
    /**
     * Price per SKU in micros as returned by the details query; GetLocalizedPrice divides it down
     * to currency units.
     */
    private Map<String, Long> mLocalizedPrices = new HashMap<String, Long>();
    /**
     * Formatted price string per SKU, returned as is by GetPrice.
     */
    private Map<String, String> mLocalizedPricesWithSymbol = new HashMap<String, String>();
    /**
     * Stays at USD until a details reply arrives; after that it holds the currency of the last SKU
     * processed, so one code serves all SKUs.
     */
    private String mCurrencyCode = "USD";
    /**
     * Set by restorePurchasesOnLaunch when the client is not ready yet; the setup callback reads
     * it, runs the restore queries and resets it.
     */
    private boolean shouldRestorePurchasesOnLaunch = false;

    enum StepEnum {
        Null,
        Buy,
        CheckConsume1,
        CheckConsume2
    }

    /**
     * Builds the JSON that Unity receives for a purchase; a null purchase gives an empty object,
     * and a JSONException leaves whatever fields were already added.
     */
    private static JSONObject getResponseFromPurchase(Purchase purchase)
    {
        JSONObject purchaseDetails = new JSONObject();
        try
        {
            if(null != purchase)
            {
                purchaseDetails.put("OrderID", purchase.getOrderId());
                purchaseDetails.put("PackageName", purchase.getPackageName());
                ArrayList<String> skus = purchase.getSkus();
                // Only the first SKU of a purchase is reported; a purchase with no SKUs reports an
                // empty string.
                String sku = (skus != null && skus.size() > 0) ? skus.get(0) : "";
                purchaseDetails.put("SkuID", sku);
                purchaseDetails.put("PurchaseTime", purchase.getPurchaseTime());
                purchaseDetails.put("PurchaseState", purchase.getPurchaseState());
                purchaseDetails.put("DeveloperPayload", purchase.getDeveloperPayload());
                purchaseDetails.put("Signature", purchase.getSignature());
                purchaseDetails.put("ItemType", "inapp");
                purchaseDetails.put("Token", purchase.getPurchaseToken());
                purchaseDetails.put("Receipt", purchase.getOriginalJson());

                // Price fields are added only if SetUpLocalizedCurrency has cached a price for
                // this SKU.
                if(sInstance.mLocalizedPrices.containsKey(sku))
                {
                    purchaseDetails.put("PriceLocalized", GetLocalizedPrice(sku));
                    purchaseDetails.put("PriceCurrencyCode", GetPriceCurrencyCode());
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return purchaseDetails;
    }

    /**
     * Starts an in-app purchase; the outcome arrives later through onPurchasesUpdated or an
     * OnTransactionFailed message.
     */
    public static void buyProduct(String productId)
    {
        Log.d(TAG, "buyProduct: productId=" + productId);

        sInstance.launchPurchaseFlow(productId, BillingClient.SkuType.INAPP);
    }

    private boolean isProductOwned(String productId)
    {
        return mOwnedItems.containsKey(productId);
    }

    private Purchase getPurchase(String productId)
    {
        return mOwnedItems.get(productId);
    }

    public static void consumeProduct(String productId)
    {
        Log.d(TAG, "consumeProduct: productId=" + productId);
    }

    /**
     * Same flow as buyProduct but queries the SKU as a subscription type.
     */
    public static void subscribeProduct(String productId)
    {
        Log.d(TAG, "buyProduct: productId=" + productId);
        sInstance.launchPurchaseFlow(productId, BillingClient.SkuType.SUBS);
    }

    public static void checkConsumeProduct()
    {
        // Returns quietly before initBilling or after stopBillingClient, since the pass query
        // needs a live client.
        if(sInstance == null || sInstance.mBillingClient == null) {
            return;
        }

        queryPlayPassPurchase();
    }

    /**
     * Entry point from Unity; each SKU argument is a comma-separated list.
     */
    public static void initBilling(String publicKey, String consumableSKUs, String nonConsumableSKUs, String subscriptionSKUs)
    {
        sInstance = new IapPlugin();

        // The length check keeps an empty argument from becoming a one-element list holding an
        // empty SKU, which split would return; for example "a,b" gives two SKUs and "" gives none.
        String[] consumableSKUsList = (consumableSKUs.length() >= 1) ? consumableSKUs.split(",") : new String[0];
        String[] nonConsumableSKUsList = (nonConsumableSKUs.length() >= 1) ? nonConsumableSKUs.split(",") : new String[0];
        String[] subscriptionSKUsList = (subscriptionSKUs.length() >= 1) ? subscriptionSKUs.split(",") : new String[0];

        sInstance.initialize(publicKey, consumableSKUsList, nonConsumableSKUsList, subscriptionSKUsList);
    }

    public static boolean IsHelperSetup()
    {
        // Reports whether the first price reply has come back, not whether all three have.
        return sInstance.mIsHelperSetup;
    }

    /**
     * Returns the store-formatted price, or an empty string when no instance exists or the SKU has
     * no cached price.
     */
    public static String GetPrice(String skuId) {
        if(sInstance == null) {
            return "";
        }
        else if(!sInstance.mLocalizedPricesWithSymbol.containsKey(skuId)) {
            return "";
        }

        return sInstance.mLocalizedPricesWithSymbol.get(skuId);
    }

    /**
     * Returns -1.0 when no instance exists or no price is cached; otherwise micros are scaled, for
     * example 1990000 micros gives 1.99.
     */
    public static  double GetLocalizedPrice(String skuId)
    {
        if(sInstance == null) {
            return -1.0;
        }

        if(!sInstance.mLocalizedPrices.containsKey(skuId)) {
            return -1.0;
        }

        // price amount is in micros so divide by 1E6 to get the currency value
        return ((double) sInstance.mLocalizedPrices.get(skuId)) / 1E6;
    }

    public static String GetPriceCurrencyCode()
    {
        // Gives the single shared code from mCurrencyCode, not a per-SKU value.
        return sInstance.mCurrencyCode;
    }

    public static void restorePurchases() {
        // Does nothing when the client is not ready; restorePurchasesOnLaunch covers that case by
        // deferring to setup.
        if(sInstance.mBillingClient.isReady()) {
            sInstance.mBillingClient.queryPurchaseHistoryAsync(
                QueryPurchaseHistoryParams.newBuilder()
                    .setProductType(BillingClient.SkuType.INAPP)

                    .build(),
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                        // The history reply's result and records are not read; once it arrives,
                        // queryPreviousPurchases fetches the currently owned in-app purchases and
                        // hands each one to handlePurchase.
                        sInstance.queryPreviousPurchases();
                    }
                }
            );

        }
    }

    // This method will add a flag to restore purchases next time bill client is ready.
    public static void restorePurchasesOnLaunch() {
        // When not ready, the restore waits for onBillingSetupFinished, which runs both the
        // owned-purchase query and the pass query.
        if (sInstance.mBillingClient.isReady()) {
            restorePurchases();
        } else {
            sInstance.shouldRestorePurchasesOnLaunch = true;
        }
    }

    // This method will reset purchases by consuming every owned in-app purchase.
    public static void resetPurchases() {

        // Consumes every in-app purchase in the PURCHASED state, non-consumables included, so each
        // can be bought again; pending ones are skipped, and each consume result is sent to Unity
        // as OnTransactionComplete or OnTransactionFailed.
        sInstance.mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.SkuType.INAPP)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult,
                                                         List<Purchase> purchasesList) {
                        Log.i("IAB", "Restore Purchases Count " + purchasesList.size());
                        for (Purchase purchase : purchasesList) {
                            Log.i("IAB", "Purchased product ID: " + purchase.getSkus().toString());
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                JSONObject transactionObject = getResponseFromPurchase(purchase);
                                sInstance.consumePurchase(purchase, transactionObject);
                            }
                        }
                    }
                });
    }

    public static String GetCurrencySymbol()
    {
        if(sInstance == null) {
            return "";
        }
        // Converts the shared currency code with java.util.Currency, whose symbol depends on the
        // default locale.
        return Currency.getInstance(sInstance.mCurrencyCode).getSymbol();
    }

    public static void queryActiveSubscriptions() {
        // Sends Unity the SKUs of all owned subscriptions joined by commas; the response code is
        // not checked.
        sInstance.mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.SkuType.SUBS)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult,
                                                         List<Purchase> purchasesList) {
                        StringBuilder skuString = new StringBuilder();
                        for (Purchase p : purchasesList) {
                            for (String sku : p.getSkus()) {
                                // The comma goes before every SKU except the first, so SKUs a and
                                // b give "a,b" and no purchases give an empty string.
                                if (skuString.length() > 0) {
                                    skuString.append(",");
                                }

                                skuString.append(sku);
                            }
                        }

                        UnityPlayer.UnitySendMessage("IAPSubscriptionManager", "OnSubscriptionsQueryFinished", skuString.toString());
                    }
                }
        );
    }

    public static void queryPlayPassPurchase() {

        // Replies to Unity with createResponseString: on OK the message is "true" or "false" for
        // pass ownership, otherwise the billing debug message.
        sInstance.mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.SkuType.INAPP)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult,
                                                         List<Purchase> purchasesList) {
                        String responseMsg;
                        int responseCode = billingResult.getResponseCode();

                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            boolean hasPlayPass = false;
                            for (Purchase purchase : purchasesList) {
                                // Matches against the string form of the SKU list, so any SKU
                                // containing PLAY_PASS_SKU as a substring counts.
                                if (purchase.getSkus().toString().contains(IapPlugin.PLAY_PASS_SKU)) {
                                    hasPlayPass = true;
                                    break;
                                }
                            }

                            responseMsg = createResponseString(responseCode, String.valueOf(hasPlayPass));
                        } else {
                            responseMsg = createResponseString(responseCode, billingResult.getDebugMessage());
                        }

                        UnityPlayer.UnitySendMessage("GooglePlayPassManager", "OnPlayPassQueryFinished", responseMsg);
                    }
                });
    }

    /**
     * Packs a code and message into JSON for Unity; a null message becomes "Unknown Error".
     */
    private static String createResponseString(int responseCode, String message) {
        JSONObject response = new JSONObject();

        try {
            response.put("ResponseCode", responseCode);
            response.put("Message", (message == null) ? "Unknown Error" : message);
        } catch (JSONException e) {
            Log.e("BillingError", "Could not parse error response = " + e.getMessage());
            // If building the JSON fails, a fixed JSON string is returned instead so that Unity
            // still gets a parseable reply.
            return "{\"Code\": -1, \"Message\": \"Failed to construct error JSON\"}";
        }

        return response.toString();
    }

    private void queryPreviousPurchases() {
        // Used by restore, by launch-time restore and after ITEM_ALREADY_OWNED; only PURCHASED
        // items go to handlePurchase, so already acknowledged ones are reported as restored and
        // consumables are consumed again.
        sInstance.mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.SkuType.INAPP)
                        .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult,
                                                         List<Purchase> purchasesList) {
                        Log.i("IAB", "restorePurchases count " +purchasesList.size());
                        for (Purchase purchase : purchasesList) {
                            Log.i("IAB","Purchased product ID: " + purchase.getSkus().toString());
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                // unlock feature
                                sInstance.handlePurchase(purchase);
                            }
                        }
                    }
                });
    }

    /**
     * Stores the SKU lists, builds the client against the current Unity activity and starts
     * connecting; nothing else is ready until onBillingSetupFinished reports OK.
     */
    private void initialize(String publicKey, String[] consumableSKUs, String[] nonConsumableSKUs, String[] subscriptionSKUs)
    {
        mConsumableSkuList = consumableSKUs;
        mNonConsumableSkuList = nonConsumableSKUs;
        mSubscriptionSkuList = subscriptionSKUs;

        Log.i(TAG, "Initialize consumable: " + consumableSKUs.length);
        Log.i(TAG, "Initialize non consumable: " + nonConsumableSKUs.length);

        // The listener lambda sends every purchase update to onPurchasesUpdated; pending purchases
        // must be enabled for the client to build.
        mBillingClient = BillingClient.newBuilder(UnityPlayer.currentActivity)
                .enablePendingPurchases()
                .setListener((billingResult, list) -> onPurchasesUpdated(billingResult, list))
                .build();


        mBillingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any result other than OK leaves the helper not set up, so purchases keep failing
                // and a pending restore flag stays set.
                if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
                {
                    // The three price queries run at once and may answer in any order; each adds
                    // to the same maps.
                    SetUpLocalizedCurrency(mNonConsumableSkuList, BillingClient.SkuType.INAPP);

                    SetUpLocalizedCurrency(mConsumableSkuList, BillingClient.SkuType.INAPP);

                    SetUpLocalizedCurrency(mSubscriptionSkuList, BillingClient.SkuType.SUBS);

                    // The restore requested before the connection was ready runs here, and the
                    // flag is cleared so it runs only once.
                    if (shouldRestorePurchasesOnLaunch) {
                        queryPreviousPurchases();
                        queryPlayPassPurchase();
                        shouldRestorePurchasesOnLaunch = false;
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logs; the client is not reconnected here.
                Log.d(TAG, "Billing service disconnected unexpectedly.");
            }
        });
    }

    /**
     * Fetches details for a group of SKUs of one type and caches their prices; an empty SKU array
     * still sends a query.
     */
    private void SetUpLocalizedCurrency(String[] skus, String productType)
    {
        List<String> skuList = Arrays.asList(skus);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(productType);

        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener()
        {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
                // A failed or empty reply leaves the caches unchanged but still marks the helper
                // as set up below.
                if(skuDetails != null && skuDetails.size() > 0)
                {
                    Iterator iterator = skuDetails.iterator();
                    while(iterator.hasNext())
                    {
                        SkuDetails details = (SkuDetails) iterator.next();
                        String productId = details.getSku();
                        mLocalizedPrices.put(productId, details.getPriceAmountMicros());
                        mLocalizedPricesWithSymbol.put(productId, details.getPrice());
                        // Overwritten for each SKU, so the last detail processed sets the shared
                        // currency.
                        mCurrencyCode = details.getPriceCurrencyCode();
                    }
                }
                // Set in every reply, so the first of the three queries to answer enables
                // purchasing even if the others are still pending.
                mIsHelperSetup = true;
            }
        });
    }

    /**
     * Two asynchronous steps: fetch details for the one SKU, then launch the billing UI with them;
     * the purchase result comes back through onPurchasesUpdated.
     */
    private void launchPurchaseFlow(final String productId, String productType)
    {
        if (mIsHelperSetup)
        {
            List<String> skuList = new ArrayList<> ();
            skuList.add(productId);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(productType);

            mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener()
            {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
                    if(skuDetails != null && skuDetails.size() > 0)
                    {
                        // Only the first detail is used, since a single SKU was requested.
                        SkuDetails skuDetail = skuDetails.get(0);

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetail)
                                .build();

                        mBillingClient.launchBillingFlow(UnityPlayer.currentActivity, billingFlowParams);
                    }
                    else
                    {
                        // No details means no purchase screen; Unity gets the debug message and
                        // response code as OnTransactionFailed.
                        JSONObject response = new JSONObject();
                        try {
                            response.put("Error", billingResult.getDebugMessage());
                            response.put("ResponseCode", billingResult.getResponseCode());
                        } catch (JSONException error) { }
                        UnityPlayer.UnitySendMessage("kaIAPPlugin", "OnTransactionFailed", response.toString());
                    }
                }
            });


        }
        else
        {
            // Before the first price reply, or after stopBillingClient, the failure is sent with
            // an empty string instead of JSON.
            UnityPlayer.UnitySendMessage("kaIAPPlugin", "OnTransactionFailed", "");
        }
    }

    // Callback from Google Play when the user has made a purchase
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {

        // Successful
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            // Every purchase in an OK update goes to handlePurchase without a state check, unlike
            // queryPreviousPurchases, which keeps only PURCHASED items.
            for(Purchase purchase : purchases)
            {
                handlePurchase(purchase);
            }
        }
        // Failed
        else {
            // For an owned item the list may be null; isPurchaseStackyPremium then returns false
            // and owned purchases are re-queried so they are handled again.
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
            {
                if (isPurchaseStackyPremium(purchases)) {
                    return;
                }

                queryPreviousPurchases();
            }
            else
            {
                JSONObject purchaseDetails = new JSONObject();
                try
                {
                    // A non-empty debug message takes priority over the code name, so
                    // USER_CANCELED with a message reports the message, not "USER_CANCELED".
                    if(null != billingResult.getDebugMessage() && false == billingResult.getDebugMessage().isEmpty())
                    {
                        purchaseDetails.put("Error", billingResult.getDebugMessage());
                    }
                    else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
                    {
                        purchaseDetails.put("Error", "USER_CANCELED");
                    }
                    else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                    {
                        purchaseDetails.put("Error", "ITEM_UNAVAILABLE");
                    }
                    else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                    {
                        purchaseDetails.put("Error", "BILLING_UNAVAILABLE");
                    }
                    else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR)
                    {
                        purchaseDetails.put("Error", "DEVELOPER_ERROR");
                    }
                    else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                    {
                        purchaseDetails.put("Error", "SERVICE_DISCONNECTED");
                    }
                    else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT)
                    {
                        purchaseDetails.put("Error", "SERVICE_TIMEOUT");
                    }
                    else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
                    {
                        purchaseDetails.put("Error", "SERVICE_UNAVAILABLE");
                    }
                    else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
                    {
                        purchaseDetails.put("Error", "FEATURE_NOT_SUPPORTED");
                    }
                    else
                    {
                        // Response codes not listed above all report "UNKNOWN_ERROR".
                        purchaseDetails.put("Error", "UNKNOWN_ERROR");
                    }
                }
                catch (JSONException e)
                {
                }
                // Sent even if filling the JSON failed, in which case the object may be empty.
                UnityPlayer.UnitySendMessage("kaIAPPlugin", "OnTransactionFailed", purchaseDetails.toString());
            }
        }
    }

    /**
     * True if any purchase in the list carries the premium SKU constant; null gives false.
     */
    private boolean isPurchaseStackyPremium(List<Purchase> purchases) {
        if (purchases == null) {
            return false;
        }

        for (Purchase purchase : purchases) {
            ArrayList<String> skuList = purchase.getSkus();
            if (!skuList.isEmpty() && skuList.contains(IapPlugin.STACKY_PREMIUM_SKU)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Chooses how to finish a purchase: listed non-consumables and subscriptions are acknowledged
     * once, and everything else is consumed.
     */
    private void handlePurchase(Purchase purchase) {
        JSONObject transactionObject = getResponseFromPurchase(purchase);
        // A SKU found in neither list, including one listed nowhere, takes the consume path below.
        if (isPurchaseNonConsumable(purchase) || isPurchaseSubscription(purchase)) {
            Log.d("IAB", "non consumable iAP OnTransactionComplete");

            // report as restored if already acknowledged
            if(purchase.isAcknowledged())
            {
                // An already acknowledged item needs no store call, so it is reported to Unity as
                // restored instead of completed.
                UnityPlayer.UnitySendMessage("kaIAPPlugin", "OnTransactionRestored", transactionObject.toString());
            }
            else
            {
                acknowledgePurchase(purchase, transactionObject);
            }
        }
        else
        {
            // default is to consume
            Log.d("IAB", "consume IAP");
            consumePurchase(purchase, transactionObject);
        }
    }


    // Broadcast that acknowledging purchase is complete
    public void acknowledgePurchase(Purchase purchase, JSONObject transactionObject)
    {
        // The acknowledge runs asynchronously; on OK Unity receives the JSON built before the
        // call, otherwise the same object with the error fields added.
        Log.d(TAG, "acknowledgePurchase");
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                final int responseCode = billingResult.getResponseCode();
                final String debugMessage = billingResult.getDebugMessage();

                if(responseCode == BillingClient.BillingResponseCode.OK)
                {
                    UnityPlayer.UnitySendMessage("kaIAPPlugin", "OnTransactionComplete", transactionObject.toString());
                }
                else
                {
                    try {
                        // Error and ResponseCode are added to the caller's object before it is
                        // sent as OnTransactionFailed.
                        transactionObject.put("Error", debugMessage);
                        transactionObject.put("ResponseCode", billingResult.getResponseCode());
                    } catch (JSONException error) { }
                    UnityPlayer.UnitySendMessage("kaIAPPlugin", "OnTransactionFailed", transactionObject.toString());
                }
            }
        });
    }

    // Broadcast that consuming is complete
    private void consumePurchase(Purchase purchase, JSONObject transactionObject)
    {
        // Consuming uses the purchase token; on OK the item can be bought again and Unity gets
        // OnTransactionComplete.
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {

                // On failure the object is sent as OnTransactionFailed with the callback's token
                // string under Error.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    UnityPlayer.UnitySendMessage("kaIAPPlugin", "OnTransactionComplete", transactionObject.toString());
                }
                else
                {
                    try {
                        transactionObject.put("Error", outToken); //purchaseToken get put here by google apis
                    } catch (JSONException error) { }
                    UnityPlayer.UnitySendMessage("kaIAPPlugin", "OnTransactionFailed", transactionObject.toString());
                }
            }
        });
    }

    /**
     * A purchase counts as non-consumable if any of its SKUs is in the non-consumable list.
     */
    private boolean isPurchaseNonConsumable(Purchase purchase)
    {
        ArrayList<String> skuList = purchase.getSkus();
        for(int i = 0; i < skuList.size(); i++)
        {
            if(arrayContains(mNonConsumableSkuList, skuList.get(i)))
                return true;
        }
        return false;
    }

    private boolean isPurchaseSubscription(Purchase purchase)
    {
        // Same rule as isPurchaseNonConsumable, checked against the subscription list.
        ArrayList<String> skuList = purchase.getSkus();
        for(int i = 0; i < skuList.size(); i++)
        {
            if(arrayContains(mSubscriptionSkuList, skuList.get(i)))
                return true;
        }
        return false;

    }

    /**
     * Linear membership test that also accepts null: a null value matches only a null entry, for
     * example {"a", null} contains null.
     */
    private boolean arrayContains(String[] array, String value)
    {
        if (value == null) {
            for (String str : array)
            {
                if (str == null)
                {
                    return true;
                }
            }
        }
        else
        {
            for (String str : array)
            {
                // Reference equality is checked first, then equals, so a non-null value never
                // matches a null entry.
                if (str == value || value.equals(str))
                {
                    return true;
                }
            }
        }
        return  false;
    }

    private boolean verifyDeveloperPayload(Purchase purchase)
    {
        // No real verification is done; every purchase is accepted
        purchase.getDeveloperPayload();
        Log.d(TAG, "purchase token = " + purchase.getPurchaseToken());
        return true;
    }

    // Broadcast that transaction verification is required
    private void verifyTransaction(Purchase purchase)
    {
        // Sends the purchase JSON to Unity under VerifyTransaction and logs the same text.
        JSONObject responseObj =getResponseFromPurchase(purchase);
        UnityPlayer.UnitySendMessage("kaIAPPlugin", "VerifyTransaction", responseObj.toString());
        Log.d("IAB", "IAB Verify: " + responseObj.toString());
    }

    // End Billing Client connection
    public static void stopBillingClient() {
        // The connection is ended only if it is ready, but the client and ready flag are cleared
        // either way, so purchases fail until initBilling runs again.
        if (sInstance != null && sInstance.mBillingClient != null) {
            Log.d(TAG, "Ending BillingClient connection.");

            // This method finishes the connection with the Google Play service.
            if (sInstance.mBillingClient.isReady()) {
                sInstance.mBillingClient.endConnection();
            }

            sInstance.mBillingClient = null;
            sInstance.mIsHelperSetup = false;
        }
    }

    public static boolean areProductPricesZero() {
        // Reports false until the helper is set up, so a result before any price reply means
        // nothing.
        if (!sInstance.mIsHelperSetup) {
            return false;
        }

        // With no cached prices the loop is skipped and the result is true; one nonzero price,
        // such as 990000 micros, makes it false.
        for (Long price : sInstance.mLocalizedPrices.values()) {
            if (price != 0) {
                return false;
            }
        }

        return true;
    }
}
