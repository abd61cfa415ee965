package com.alvolor.cmpreader;

import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

public class CMPReader {
    public static boolean hasPurpose1Consent() {
        // A missing IABTCF_PurposeConsents key falls back to an empty string, so no stored consent
        // returns false.
        String consentIndexString = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity).getString("IABTCF_PurposeConsents", "");
        // The first character of the purpose consents string is the consent flag for purpose 1
        return !consentIndexString.isEmpty() && consentIndexString.length() >= 1 && consentIndexString.charAt(0) == '1';
    }
}
