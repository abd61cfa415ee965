/*
 * Forwards a consent choice for one of four privacy regimes to the Bigo ads SDK. Each public
 * setter passes its option and a region label to one private helper, which adds Unity's current
 * activity and makes the SDK call.
 */
package com.alvolor.unityplugins.ads;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import sg.bigo.ads.BigoAdSdk;
import sg.bigo.ads.ConsentOptions;

public class BigoConsentPlugin {

    private static final String TAG = "BigoConsentPlugin";

    public static void setCcpaConsent(boolean isGranted) {
        setUserConsent(ConsentOptions.CCPA, isGranted, "CCPA");
    }

    public static void setCoppaConsent(boolean isGranted) {
        setUserConsent(ConsentOptions.COPPA, isGranted, "COPPA");
    }

    public static void setGdprConsent(boolean isGranted) {
        setUserConsent(ConsentOptions.GDPR, isGranted, "GDPR");
    }

    public static void setLgpdConsent(boolean isGranted) {
        setUserConsent(ConsentOptions.LGPD, isGranted, "LGPD");
    }

    private static void setUserConsent(ConsentOptions option, boolean granted, String regionName) {
        // Any Throwable from the SDK call, Error subclasses included, is caught and logged as a
        // warning naming the region, so the caller gets no sign that consent was not recorded.
        try {
            BigoAdSdk.setUserConsent(UnityPlayer.currentActivity, option, granted);
        } catch (Throwable ignored) {
            Log.w(TAG, "Bigo Ads SDK not installed, skipping " + regionName + " consent");
        }
    }
}
