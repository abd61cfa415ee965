/*
 * Tests the helper that turns billing results into Unity messages: a purchase becomes
 * OnSuccessfulPurchase with a JSON receipt, a failure becomes OnFailedPurchase, and a price lookup
 * becomes SaveItemPrice as "micros;currency". Before each test a fake PlayStore catalog is filled,
 * a BillingClient is connected, and that client is handed to Initialize, which must come before
 * any other call. Results are read back through UnityHost.unityMessages.
 */
package com.alvolor.plugins.iaplogger;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.alvolor.testing.UnityHost;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class IAPLoggerHelperTest {
    /**
     * One day in milliseconds, used to date purchases inside or past a subscription's first phase.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Activity activity;

    @Before
    public void connect() {
        // The fake store keeps its products and owned purchases in static state, so it is reset
        // before each test to stop earlier tests leaking in.
        PlayStore.reset();
        PlayStore.addProduct("coins100", BillingClient.ProductType.INAPP, "USD", 990_000);
        // Prices are in micros; vip.week has a free seven-day phase followed by 2,990,000 USD
        // micros per month.
        PlayStore.addProduct("vip.week", BillingClient.ProductType.SUBS, "USD", new long[]{0, 2_990_000}, new String[]{"P7D", "P1M"});
        PlayStore.addProduct("vip.year", BillingClient.ProductType.SUBS, "EUR", new long[]{0, 4_990_000}, new String[]{"P1M", "P1Y"});
        // A subscription with no pricing phases at all, used to reach the fallback price.
        PlayStore.addProduct("vip.none", BillingClient.ProductType.SUBS, "USD", new long[0], new String[0]);
        activity = UnityHost.startUnity();
        BillingClient client = BillingClient.newBuilder(activity).enablePendingPurchases().setListener((result, purchases) -> {}).build();
        client.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult billingResult) {}
            public void onBillingServiceDisconnected() {}
        });
        // Runs the posted connection work so that the client is set up before Initialize receives
        // it.
        ShadowLooper.idleMainLooper();
        IAPLoggerHelper.Initialize(client);
    }

    /**
     * Records an owned purchase of the product at the given time and reports it through a default
     * BillingResult, whose response code counts as success here.
     */
    private void purchased(String productId, long time) {
        IAPLoggerHelper.HandlePurchase(BillingResult.newBuilder().build(), List.of(PlayStore.own(activity, productId, time, true)));
    }

    @Test
    public void purchasesAreLoggedAndANullListIsAFailure() throws Exception {
        Purchase purchase = PlayStore.own(activity, "coins100", 1000, true);
        IAPLoggerHelper.HandlePurchase(BillingResult.newBuilder().build(), List.of(purchase));
        // A null purchase list with code 1 is reported as a failure; with no debug message set,
        // the text after "Debug Message:" is empty.
        IAPLoggerHelper.HandlePurchase(BillingResult.newBuilder().setResponseCode(1).build(), null);
        List<Purchase> withAHole = new ArrayList<>();
        withAHole.add(null);
        // A list holding only null is also reported as a failure, carrying code 6 and its debug
        // message.
        IAPLoggerHelper.HandlePurchase(BillingResult.newBuilder().setResponseCode(6).setDebugMessage("gone").build(), withAHole);

        List<String> messages = UnityHost.unityMessages();
        // Strips the "IAPLogger.OnSuccessfulPurchase(" prefix and the closing parenthesis so the
        // remaining payload parses as JSON.
        JSONObject logged = new JSONObject(messages.get(0).substring("IAPLogger.OnSuccessfulPurchase(".length(), messages.get(0).length() - 1));
        assertEquals(purchase.getOriginalJson(), logged.getString("receipt"));
        assertEquals(List.of("IAPLogger.OnFailedPurchase(Response Code: 1, Debug Message: )",
                "IAPLogger.OnFailedPurchase(Response Code: 6, Debug Message: gone)"), messages.subList(1, 3));
    }

    @Test
    public void itemAndSubscriptionPrices() {
        IAPLoggerHelper.getItemPrice("coins100");
        // Five lookups yield three messages, so the two empty ids send nothing. vip.week gives its
        // paid phase price, and vip.none falls back to "-1;N/A".
        IAPLoggerHelper.getItemPrice("");
        IAPLoggerHelper.getSubscriptionPrice("");
        IAPLoggerHelper.getSubscriptionPrice("vip.week");
        IAPLoggerHelper.getSubscriptionPrice("vip.none");
        assertEquals(List.of("IAPLogger.SaveItemPrice(990000;USD)", "IAPLogger.SaveItemPrice(2990000;USD)",
                "IAPLogger.SaveItemPrice(-1;N/A)"), UnityHost.unityMessages());
    }

    @Test
    public void aFreeFirstPhaseCostsNothingOnlyWhileAPurchaseIsInIt() {
        // A week plan bought one day ago is still inside its seven-day free phase, and a year plan
        // bought two days ago is still inside its free month, so both are priced 0.
        purchased("vip.week", System.currentTimeMillis() - DAY);
        purchased("vip.year", System.currentTimeMillis() - 2 * DAY);
        IAPLoggerHelper.getSubscriptionPrice("vip.week");
        IAPLoggerHelper.getSubscriptionPrice("vip.year");
        // Only flushes posted main-thread work between the two rounds; the log is not cleared, so
        // the final list holds all four prices.
        UnityHost.unityMessages();
        // Newer purchases dated 8 and 40 days back are past the free phases, so the prices become
        // 2990000 USD and 4990000 EUR.
        purchased("vip.week", System.currentTimeMillis() - 8 * DAY);
        purchased("vip.year", System.currentTimeMillis() - 40 * DAY);
        IAPLoggerHelper.getSubscriptionPrice("vip.week");
        IAPLoggerHelper.getSubscriptionPrice("vip.year");

        assertEquals(List.of("IAPLogger.SaveItemPrice(0;USD)", "IAPLogger.SaveItemPrice(0;EUR)",
                "IAPLogger.SaveItemPrice(2990000;USD)", "IAPLogger.SaveItemPrice(4990000;EUR)"),
                UnityHost.unityMessages().stream().filter(message -> message.startsWith("IAPLogger.SaveItemPrice")).collect(Collectors.toList()));
    }
}
