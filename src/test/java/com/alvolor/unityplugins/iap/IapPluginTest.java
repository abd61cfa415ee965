/*
 * Exercises the in-app billing plugin against a fake Play Store whose catalogue, owned purchases
 * and next payment outcome each test sets up, and checks the messages the plugin sends to Unity.
 * Results are read back either from plugin getters or from the Unity message list, which
 * accumulates over a test, so indexes keep counting from the first message. Setup completes only
 * when the main looper runs; before that the plugin reports itself as not set up.
 */
package com.alvolor.unityplugins.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alvolor.testing.UnityHost;
import com.alvolor.unity.CustomUnityPlayerActivity;
import com.alvolor.unityplugins.iap.util.IabException;
import com.alvolor.unityplugins.iap.util.IabResult;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IapPluginTest {
    private static final String PREMIUM = IapPlugin.STACKY_PREMIUM_SKU;
    private Activity activity;

    @Before
    public void openTheStore() {
        PlayStore.reset();
        // Prices are given in micro-units, so 990_000 is shown as $0.99 and 2_990_000 reads back
        // as 2.99; the Play Pass SKU is listed at zero.
        PlayStore.addProduct("coins100", BillingClient.SkuType.INAPP, "USD", 990_000);
        PlayStore.addProduct(PREMIUM, BillingClient.SkuType.INAPP, "USD", 4_990_000);
        PlayStore.addProduct("noads", BillingClient.SkuType.INAPP, "USD", 1_990_000);
        PlayStore.addProduct(IapPlugin.PLAY_PASS_SKU, BillingClient.SkuType.INAPP, "USD", 0);
        PlayStore.addProduct("vip.monthly", BillingClient.SkuType.SUBS, "USD", 2_990_000);
        activity = UnityHost.startUnity();
    }

    private static void initBilling() {
        // The third argument lists several SKUs separated by commas; the main looper is idled so
        // the store's setup callback runs before the test goes on.
        IapPlugin.initBilling("key", "coins100", PREMIUM + ",noads", "vip.monthly");
        ShadowLooper.idleMainLooper();
    }

    private static JSONObject json(String message) throws Exception {
        // Takes the text between the first '(' and the final character, turning
        // kaIAPPlugin.OnTransactionFailed({...}) into {...}; it assumes the message ends with ')'.
        return new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
    }

    @Test
    public void initLoadsPricesAndCurrency() {
        initBilling();
        assertTrue(IapPlugin.IsHelperSetup());
        assertEquals("$0.99", IapPlugin.GetPrice("coins100"));
        assertEquals(2.99, IapPlugin.GetLocalizedPrice("vip.monthly"), 1e-9);
        // Unknown SKUs give an empty price string and -1.0 as localized price rather than failing.
        assertEquals("", IapPlugin.GetPrice("gems"));
        assertEquals(-1.0, IapPlugin.GetLocalizedPrice("gems"), 0);
        assertEquals("USD", IapPlugin.GetPriceCurrencyCode());
        assertEquals("$", IapPlugin.GetCurrencySymbol());
        assertFalse(IapPlugin.areProductPricesZero());

        PlayStore.reset();
        PlayStore.addProduct("free", BillingClient.SkuType.INAPP, "EUR", 0);
        IapPlugin.initBilling("key", "free", "", "");
        // Until the looper runs, the new connection is not set up and prices are not reported as
        // zero; once it runs, the single free EUR product makes them all zero.
        assertFalse("not set up yet", IapPlugin.areProductPricesZero());
        ShadowLooper.idleMainLooper();
        assertTrue(IapPlugin.areProductPricesZero());
        assertEquals("EUR", IapPlugin.GetPriceCurrencyCode());
    }

    @Test
    public void buyingIsUnpaidUnlessPaidThenConsumedOrAcknowledged() throws Exception {
        IapPlugin.initBilling("key", "coins100", PREMIUM + ",noads", "vip.monthly");
        IapPlugin.buyProduct("coins100");
        // Without idling the looper, the first purchase fails with an empty failure message.
        assertEquals(List.of("kaIAPPlugin.OnTransactionFailed()"), UnityHost.unityMessages());

        // By default the fake store leaves a purchase unpaid, which is reported as USER_CANCELED;
        // an unknown SKU fails with an empty error and response code 0.
        IapPlugin.buyProduct("coins100");
        UnityHost.unityMessages();
        IapPlugin.buyProduct("gems");
        assertEquals("kaIAPPlugin.OnTransactionFailed({\"Error\":\"USER_CANCELED\"})", UnityHost.unityMessages().get(1));
        assertEquals("kaIAPPlugin.OnTransactionFailed({\"Error\":\"\",\"ResponseCode\":0})", UnityHost.unityMessages().get(2));

        // Each payNextPurchase pays only one purchase, so it is repeated before each buy; the two
        // completed messages land at indexes 3 and 4.
        PlayStore.payNextPurchase();
        IapPlugin.buyProduct("coins100");
        UnityHost.unityMessages();
        PlayStore.payNextPurchase();
        IapPlugin.buyProduct("noads");
        List<String> messages = UnityHost.unityMessages();
        JSONObject coins = json(messages.get(3));
        assertTrue(messages.get(3).startsWith("kaIAPPlugin.OnTransactionComplete"));
        assertEquals("coins100", coins.getString("SkuID"));
        assertEquals(0.99, coins.getDouble("PriceLocalized"), 1e-9);
        assertEquals(activity.getPackageName(), coins.getString("PackageName"));
        assertEquals("noads", json(messages.get(4)).getString("SkuID"));

        IapPlugin.queryPlayPassPurchase();
        IapPlugin.restorePurchases();
        messages = UnityHost.unityMessages();
        assertEquals("GooglePlayPassManager.OnPlayPassQueryFinished({\"ResponseCode\":0,\"Message\":\"false\"})", messages.get(5));
        assertTrue(messages.get(6).startsWith("kaIAPPlugin.OnTransactionRestored"));
        // Restore reports only noads, with the order id of its purchase; the consumed coins100 is
        // not restored, which is why the list stops at seven messages.
        assertEquals(json(messages.get(4)).getString("OrderID"), json(messages.get(6)).getString("OrderID"));
        assertEquals(7, messages.size());
    }

    @Test
    public void subscriptionsAndPlayPass() {
        initBilling();
        PlayStore.payNextPurchase();
        IapPlugin.subscribeProduct("vip.monthly");
        assertTrue(UnityHost.unityMessages().get(0).startsWith("kaIAPPlugin.OnTransactionComplete({\"OrderID\""));
        // Owning the Play Pass SKU makes the next Play Pass query report true; checkConsumeProduct
        // is what triggers that query here.
        PlayStore.own(activity, IapPlugin.PLAY_PASS_SKU, 1000, true);

        IapPlugin.queryActiveSubscriptions();
        IapPlugin.checkConsumeProduct();
        assertEquals(List.of("IAPSubscriptionManager.OnSubscriptionsQueryFinished(vip.monthly)",
                "GooglePlayPassManager.OnPlayPassQueryFinished({\"ResponseCode\":0,\"Message\":\"true\"})"), UnityHost.unityMessages().subList(1, 3));

        IapPlugin.stopBillingClient();
        assertFalse(IapPlugin.IsHelperSetup());
        // After the client is stopped, reinitializing without idling leaves the query answered
        // with response code -1 and an empty message.
        IapPlugin.initBilling("key", "", "", "");
        IapPlugin.queryPlayPassPurchase();
        assertEquals("GooglePlayPassManager.OnPlayPassQueryFinished({\"ResponseCode\":-1,\"Message\":\"\"})", UnityHost.unityMessages().get(3));
    }

    @Test
    public void theGameResumesAfterBillingStopped() {
        // The game activity must survive a pause and resume after billing is stopped rather than
        // finishing.
        ActivityController<CustomUnityPlayerActivity> game = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
        initBilling();
        IapPlugin.stopBillingClient();
        game.pause().resume();
        assertFalse(game.get().isFinishing());
    }

    @Test
    public void ownedPremiumIsKeptOthersAreRestored() {
        PlayStore.own(activity, PREMIUM, 1000, true);
        PlayStore.own(activity, "noads", 2000, true);
        initBilling();
        // Buying an SKU that is already owned sends nothing at that moment; the next purchase
        // attempt then reports both owned SKUs as restored, premium first.
        IapPlugin.buyProduct(PREMIUM);
        assertTrue(UnityHost.unityMessages().isEmpty());

        IapPlugin.buyProduct("noads");
        List<String> messages = UnityHost.unityMessages();
        assertEquals(2, messages.size());
        assertTrue(messages.get(0).contains("OnTransactionRestored") && messages.get(0).contains("\"SkuID\":\"" + PREMIUM));
        assertTrue(messages.get(1).contains("OnTransactionRestored") && messages.get(1).contains("\"SkuID\":\"noads"));
    }

    @Test
    public void restoreOnLaunchAcknowledgesConsumesAndRestoresThenResetConsumesAll() {
        PlayStore.own(activity, "noads", 1000, true);
        // Purchases owned with the flag false are reported as completed transactions at launch,
        // while the flagged noads is reported as restored; the Play Pass query result sits between
        // them.
        PlayStore.own(activity, PREMIUM, 2000, false);
        PlayStore.own(activity, "coins100", 3000, false);
        IapPlugin.initBilling("key", "coins100", PREMIUM + ",noads", "vip.monthly");
        IapPlugin.restorePurchasesOnLaunch();
        List<String> messages = UnityHost.unityMessages();
        assertEquals(4, messages.size());
        assertTrue(messages.get(0).startsWith("kaIAPPlugin.OnTransactionRestored") && messages.get(0).contains("noads"));
        assertTrue(messages.get(1).startsWith("GooglePlayPassManager.OnPlayPassQueryFinished"));
        assertTrue(messages.get(2).startsWith("kaIAPPlugin.OnTransactionComplete") && messages.get(2).contains(PREMIUM));
        assertTrue(messages.get(3).startsWith("kaIAPPlugin.OnTransactionComplete") && messages.get(3).contains("coins100"));

        // Resetting sends two more messages, and a later launch restore finds nothing left to
        // report.
        IapPlugin.resetPurchases();
        assertEquals(6, UnityHost.unityMessages().size());
        IapPlugin.restorePurchasesOnLaunch();
        assertEquals("everything was consumed", 6, UnityHost.unityMessages().size());
    }

    @Test
    public void eachFailureCodeHasItsErrorName() throws Exception {
        initBilling();
        int[] codes = {BillingResponseCode.ITEM_UNAVAILABLE, BillingResponseCode.BILLING_UNAVAILABLE, BillingResponseCode.DEVELOPER_ERROR,
                BillingResponseCode.SERVICE_DISCONNECTED, BillingResponseCode.SERVICE_TIMEOUT, BillingResponseCode.SERVICE_UNAVAILABLE,
                BillingResponseCode.FEATURE_NOT_SUPPORTED, BillingResponseCode.ERROR};
        // A fresh plugin instance is enough to translate failure codes, since its messages still
        // reach UnityHost; the purchase list is null for every failure.
        IapPlugin plugin = new IapPlugin();
        for (int code : codes) plugin.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), null);
        plugin.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ERROR).setDebugMessage("Server error").build(), null);

        StringBuilder names = new StringBuilder();
        for (String message : UnityHost.unityMessages()) names.append(json(message).getString("Error")).append(' ');
        // Each code maps to its own error name; a plain ERROR becomes UNKNOWN_ERROR, but an ERROR
        // carrying a debug message reports that message instead.
        assertEquals("ITEM_UNAVAILABLE BILLING_UNAVAILABLE DEVELOPER_ERROR SERVICE_DISCONNECTED SERVICE_TIMEOUT "
                + "SERVICE_UNAVAILABLE FEATURE_NOT_SUPPORTED UNKNOWN_ERROR Server error ", names.toString());

        IabException failure = new IabException(BillingResponseCode.ERROR, "Server error", new RuntimeException());
        assertEquals("Server error", failure.getMessage());
        assertEquals(BillingResponseCode.ERROR, failure.getResult().getResponse());
        // The result's text is its message prefixed with IabResult:, and the exception exposes the
        // code it was built with as its result's response.
        assertEquals("IabResult: Server error", new IabResult(6, "Server error").toString());
    }
}
