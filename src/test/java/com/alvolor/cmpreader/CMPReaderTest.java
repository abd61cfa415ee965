/*
 * Checks that CMPReader.hasPurpose1Consent reads IABTCF_PurposeConsents from the default shared
 * preferences and answers from its first character only.
 */
package com.alvolor.cmpreader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.alvolor.testing.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CMPReaderTest {
    private static void purposeConsents(Activity activity, String value) {
        // commit so the value is written before the reader runs.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_PurposeConsents", value).commit();
    }

    @Test
    public void purposeOneConsentIsTheFirstDigit() {
        Activity activity = UnityHost.startUnity();
        // Before any value is stored the answer is false.
        assertFalse(CMPReader.hasPurpose1Consent());

        purposeConsents(activity, "1011");
        assertTrue(CMPReader.hasPurpose1Consent());

        purposeConsents(activity, "0111");
        assertFalse(CMPReader.hasPurpose1Consent());
        // An empty string also yields false rather than an error.
        purposeConsents(activity, "");
        assertFalse(CMPReader.hasPurpose1Consent());
    }
}
