/*
 * Covers small plugins. The logcat saver writes this process's log lines to a file and shows a
 * toast with the path. Feature flags kept in UserDefaults read as on until they are disabled, and
 * turning on in_app_notification switches the notification system on. That releases clicks held
 * while it was off. The Bigo consent setters each store one flag in their own preferences file.
 */
package com.alvolor.unityplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.alvolor.testing.UnityHost;
import com.alvolor.unityplugins.ads.BigoConsentPlugin;
import com.alvolor.unityplugins.enablefeature.EnableFeature;
import com.alvolor.unityplugins.notification.NotificationManager;
import com.alvolor.unityplugins.utils.UserDefaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PluginUtilitiesTest {

    @Test
    public void logcatIsSavedWithThisProcessesLinesThenAToast() throws Exception {
        Activity activity = UnityHost.startUnity();
        // The file should later contain this line in "tag: message" form.
        Log.i("Game", "level 3 started");
        File file = new File(activity.getCacheDir(), "log.txt");

        AndroidLogcatSaver.saveLogcat(file.getPath());
        // The toast is posted to the main thread, so the looper is run before it is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("Game: level 3 started"));
        assertEquals("Log saved: " + file.getPath(), ShadowToast.getTextOfLatestToast());

        // The parent folders do not exist, so nothing is written and no second toast appears; the
        // count stays at 1.
        AndroidLogcatSaver.saveLogcat(new File(activity.getCacheDir(), "missing/dir/log.txt").getPath());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void featuresDefaultOnAndInAppNotificationsTurnTheSystemOn() {
        Activity activity = UnityHost.startUnity();
        // Clears the static preferences so that init binds them to this test's application.
        UnityHost.setStatic(UserDefaults.class, "PREFERENCES", null);
        UserDefaults.init(activity.getApplication(), "AlvolorPreferences");
        UnityHost.setStatic(NotificationManager.class, "enabled", false);
        // A feature that was never set reads as enabled.
        assertTrue(EnableFeature.isLocalyticsEnabled());

        EnableFeature.disableFeature("recordscreen");
        assertFalse(EnableFeature.isRecordingEnabled());
        EnableFeature.enableFeature("recordscreen");
        assertTrue(EnableFeature.isRecordingEnabled());
        EnableFeature.disableFeature("galdelia");
        assertFalse(EnableFeature.isGaldeliaEnabled());

        // While notifications are off, a click is held and resuming sends nothing.
        NotificationManager.onClick(new android.content.Intent().putExtra("id", 4));
        NotificationManager.OnApplicationResume();
        assertTrue(UnityHost.unityMessages().isEmpty());
        // Enabling this feature delivers the held click.
        EnableFeature.enableFeature("in_app_notification");
        assertEquals(List.of("NotificationController.OnNotificationReceived({\"ID\":4,\"CustomData\":\"{}\"})"),
                UnityHost.unityMessages());
    }

    @Test
    public void eachBigoConsentIsKept() {
        Activity activity = UnityHost.startUnity();
        BigoConsentPlugin.setGdprConsent(true);
        BigoConsentPlugin.setCcpaConsent(false);
        BigoConsentPlugin.setLgpdConsent(true);
        BigoConsentPlugin.setCoppaConsent(false);

        // Each setter adds its own upper-case key with a boolean value, and none of them erases
        // the others.
        Map<String, ?> kept = activity.getSharedPreferences("bigo_ads_consent", 0).getAll();
        assertEquals(Map.of("GDPR", true, "CCPA", false, "LGPD", true, "COPPA", false), kept);
    }
}
