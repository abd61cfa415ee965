/*
 * Exercises UMPManager's static consent calls under Robolectric against a started Unity host, then
 * checks the integer statuses and the messages UnityHost recorded. Each test starts the host
 * activity and clears the static consentInformation, so no status carries over from an earlier
 * test. Calls that post work to the main thread are followed by idling the main looper, so their
 * callbacks have run before anything is asserted. The TC-string tests skip the consent flow and
 * write the default shared preferences directly, and the date, age and string getters are read
 * back from there.
 */
package com.alvolor.unityplugins.ump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.alvolor.testing.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UMPManagerTest {
    /**
     * The URL-safe Base64 alphabet: a character's index is its 6-bit value, so storeTcString can
     * write a number in base-64 digits.
     */
    private static final String URL_SAFE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private Activity activity;

    @Before
    public void startGame() {
        activity = UnityHost.startUnity();
        // Resets the manager's static consentInformation so each test begins as on a fresh launch;
        // without it a status from an earlier test would carry over.
        UnityHost.setStatic(UMPManager.class, "consentInformation", null);
    }

    /** Shows the form if required and dismisses it as the user does. */
    private void showAndDismissConsentForm() {
        UMPManager.showConsent();
        ShadowLooper.idleMainLooper();
        Dialog form = ShadowDialog.getLatestDialog();
        // getLatestDialog keeps returning a dialog after it was dismissed, so the isShowing check
        // lets the helper run again once no new form appears.
        if (form != null && form.isShowing()) form.dismiss();
        // Idles a second time so the dismissal callbacks post their messages before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    /** A TC string as a consent platform writes it: version 2, then the creation time in deciseconds. */
    private void storeTcString(long createdMillis) {
        // Works in deciseconds; e.g. 1,700,000,000,123 ms becomes 17,000,000,001, dropping the
        // last two millisecond digits.
        long deciseconds = createdMillis / 100;
        StringBuilder created = new StringBuilder();
        // Takes the low six bits each round and inserts them at the front, so the six characters
        // read most significant first; six digits hold 36 bits, and any higher bits are dropped.
        for (int i = 0; i < 6; i++, deciseconds /= 64) created.insert(0, URL_SAFE.charAt((int) (deciseconds % 64)));
        // commit() writes synchronously, so the string is in place when the getter reads it on the
        // next line.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("IABTCF_TCString", "C" + created + "AAAAAAAA.IAAA").commit();
    }

    @Test
    public void requestThenFormThenConsentObtained() {
        UMPManager.requestConsent();
        ShadowLooper.idleMainLooper();
        // Status 2 before the form, with canRequestAds false, and 3 after it; the cached status
        // follows the live one at both points.
        assertEquals(2, UMPManager.getConsentStatus());
        assertEquals(2, UMPManager.getCachedConsentStatus());
        assertFalse(UMPManager.canRequestAds());

        showAndDismissConsentForm();
        assertEquals(3, UMPManager.getConsentStatus());
        assertEquals(3, UMPManager.getCachedConsentStatus());
        assertTrue(UMPManager.canRequestAds());
        // A second show after consent still sends OnConsentReceived(true), while OnConsentLoaded
        // and OnConsentShown appear once, as the list below checks.
        showAndDismissConsentForm();

        assertEquals(List.of("UMPManager.OnConsentLoaded(true)", "UMPManager.OnConsentShown(true)",
                "UMPManager.OnConsentReceived(true)", "UMPManager.OnConsentReceived(true)"), UnityHost.unityMessages());
    }

    @Test
    public void requestFailsOfflineWithTheErrorCode() {
        // With no active network the request fails straight away, so the messages are read without
        // idling the looper; the error code the test expects is 2, and the cached status stays 0.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        UMPManager.requestConsent();
        assertEquals(List.of("UMPManager.OnConsentFailed(2)"), UnityHost.unityMessages());
        assertEquals(0, UMPManager.getCachedConsentStatus());
    }

    @Test
    public void privacyOptionsOnlyOnceConsentIsObtainedThenResetForgetsIt() {
        UMPManager.requestConsent();
        ShadowLooper.idleMainLooper();
        UMPManager.showConsentRevocation();
        // Before consent is obtained the revocation call sends nothing, so the only message is the
        // one from loading.
        assertEquals(List.of("UMPManager.OnConsentLoaded(true)"), UnityHost.unityMessages());

        showAndDismissConsentForm();
        assertTrue(UMPManager.isPrivacyOptionsRequired());
        UMPManager.showConsentRevocation();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        // Messages 0 to 2 come from the request and the first form, so indices 3 to 5 hold what
        // revocation produced: shown, reset, then received.
        assertEquals(List.of("UMPManager.OnConsentShown(true)", "UMPManager.OnConsentReset(true)", "UMPManager.OnConsentReceived(true)"),
                UnityHost.unityMessages().subList(3, 6));

        // resetConsent takes effect without idling: both statuses drop to 0 and privacy options
        // are no longer required.
        UMPManager.resetConsent();
        assertEquals(0, UMPManager.getConsentStatus());
        assertEquals(0, UMPManager.getCachedConsentStatus());
        assertFalse(UMPManager.isPrivacyOptionsRequired());
    }

    @Test
    public void consentDateAndAgeFromTheTcString() {
        // With no TC string stored, both getters return -1.
        assertEquals(-1, UMPManager.getConsentDate());
        assertEquals(-1, UMPManager.getConsentAge());

        // Ten days plus one minute back, which keeps the age clear of the boundary at exactly ten
        // days.
        long tenDaysAgo = System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000 - 60_000;
        storeTcString(tenDaysAgo);
        // The date comes back at decisecond precision, so the expected value is cut to whole
        // hundreds of milliseconds in the same way.
        assertEquals(tenDaysAgo / 100 * 100, UMPManager.getConsentDate());
        assertEquals(10, UMPManager.getConsentAge());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_TCString", "CB_-Aa0AAAA").commit();
        // After the version letter, B, _, -, A, a and 0 sit at indices 1, 63, 62, 0, 26 and 52 of
        // URL_SAFE, so the date is those six digits read in base 64, times 100.
        assertEquals((((((1L * 64 + 63) * 64 + 62) * 64 + 0) * 64 + 26) * 64 + 52) * 100, UMPManager.getConsentDate());
    }

    @Test
    public void purposeAndAdditionalConsentStrings() {
        // Both strings are empty, not null, when nothing is stored.
        assertEquals("", UMPManager.fetchConsent());
        assertEquals("", UMPManager.fetchAdditionalConsent());
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("IABTCF_PurposeConsents", "1101").putString("IABTCF_AddtlConsent", "2~61.89~dv.").commit();
        // The stored values come back exactly as written.
        assertEquals("1101", UMPManager.fetchConsent());
        assertEquals("2~61.89~dv.", UMPManager.fetchAdditionalConsent());
    }
}
