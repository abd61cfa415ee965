/*
 * Stand-in for the Localytics analytics SDK (com.localytics.android, not served). Each call is
 * logged with its values under the tag "LocalyticsSDK", so a run shows what would be sent.
 * Opening a session tells the analytics listener whether it is the first session ever, which is
 * kept on the device as the SDK keeps it.
 */
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

public final class Localytics {
    private static final String TAG = "LocalyticsSDK";
    private static Context context;
    private static AnalyticsListenerAdapter listener;

    private Localytics() {}

    private static void log(String call) {
        Log.i(TAG, call);
    }

    public static void integrate(Context appContext) {
        context = appContext.getApplicationContext();
        log("integrate");
    }

    public static void autoIntegrate(Application application) {
        context = application;
        application.registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(true));
        log("autoIntegrate");
    }

    public static void setAnalyticsListener(AnalyticsListenerAdapter analyticsListener) {
        listener = analyticsListener;
        log("setAnalyticsListener");
    }

    public static void openSession() {
        SharedPreferences device = context.getSharedPreferences("localytics", Context.MODE_PRIVATE);
        boolean firstEver = !device.getBoolean("session_opened", false);
        device.edit().putBoolean("session_opened", true).commit();
        log("openSession first=" + firstEver);
        // isFirstSessionOfVersion just repeats firstEver and isUpgrade is always false, unlike the
        // SDK, which tracks the app version.
        if (listener != null) listener.localyticsSessionWillOpen(firstEver, firstEver, false);
    }

    public static void upload() {
        // Sends nothing; the SDK uploads queued data.
        log("upload");
    }

    public static void pauseDataUploading(boolean paused) {
        log("pauseDataUploading " + paused);
    }

    public static void setCustomerId(String customerId) {
        log("setCustomerId " + customerId);
    }

    public static void setCustomDimension(int dimension, String value) {
        log("setCustomDimension " + dimension + " " + value);
    }

    public static void setPrivacyOptedOut(boolean optedOut) {
        log("setPrivacyOptedOut " + optedOut);
    }

    public static void setPushRegistrationId(String registrationId) {
        log("setPushRegistrationId " + registrationId);
    }

    public static void redirectLogsToDisk(boolean redirect, Context logContext) {
        log("redirectLogsToDisk " + redirect);
    }

    public static void handlePushNotificationOpened(Intent intent) {
        log("handlePushNotificationOpened " + intent.getExtras());
    }

    public static void handleFirebaseMessage(Map<String, String> data) {
        log("handleFirebaseMessage " + data);
    }

    public static void tagPushReceivedEvent(Bundle extras) {
        log("tagPushReceivedEvent " + extras);
    }

    public static void onActivityResume(Activity activity) {
        log("onActivityResume " + activity.getClass().getSimpleName());
        // Opens a session on every resume, where the SDK reuses a session resumed within its
        // timeout.
        openSession();
    }

    public static void onActivityPause(Activity activity) {
        log("onActivityPause " + activity.getClass().getSimpleName());
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        log("onNewIntent " + intent.getExtras());
    }

    public static void tagEvent(String name, Map<String, String> attributes) {
        log("tagEvent " + name + " " + attributes);
    }

    public static void tagEvent(String name, Map<String, String> attributes, long customerValueIncrease) {
        log("tagEvent " + name + " " + attributes + " " + customerValueIncrease);
    }
}
