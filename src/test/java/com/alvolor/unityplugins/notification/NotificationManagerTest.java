/*
 * Tests the local notification manager: posting a notification from intent extras, reporting
 * whether notifications are enabled and opening their settings, and delivering clicks to Unity's
 * NotificationController. Clicks are queued in a static list until the system is enabled, so each
 * test resets that list and the enabled flag by reflection.
 */
package com.alvolor.unityplugins.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.ComponentName;
import android.provider.Settings;

import com.alvolor.testing.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {
    private Activity activity;
    private android.app.NotificationManager system;

    @Before
    public void startGame() {
        activity = UnityHost.startUnity();
        system = activity.getSystemService(android.app.NotificationManager.class);
        UnityHost.setStatic(NotificationManager.class, "enabled", false);
        UnityHost.setStatic(NotificationManager.class, "localNotificationIntents", new ArrayList<Intent>());
    }

    private static Intent notification(int id, String title) {
        return new Intent().putExtra("id", id).putExtra("title", title).putExtra("message", "Your daily gift is ready")
                .putExtra("type", "gift").putExtra("value", "coins");
    }

    @Test
    public void showPostsTheTitleAndMessageWithAClickBroadcast() {
        // The id extra picks the notification id and the third argument becomes the click intent's
        // request_code; the tap goes to the click handler with an action built from the title and
        // with the remaining extras.
        NotificationManager.show(activity, notification(5, "Daily gift"), 9, null);

        Notification shown = shadowOf(system).getNotification(5);
        assertEquals("Daily gift", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your daily gift is ready", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("com.alvolor.unity.notification", shown.getChannelId());
        Intent click = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NotificationClickHandler.class.getName(), click.getComponent().getClassName());
        assertEquals("notification_title_Daily gift", click.getAction());
        assertEquals(9, click.getIntExtra("request_code", 0));
        assertEquals("coins", click.getStringExtra("value"));
    }

    @Test
    public void notificationsEnabledAndTheirSettings() {
        // Enabled state follows the system notification manager.
        assertTrue(NotificationManager.areNotificationsEnabled());
        shadowOf(system).setNotificationsEnabled(false);
        assertFalse(NotificationManager.areNotificationsEnabled());

        // Settings open on the app's notification page with the package name as extra.
        NotificationManager.openNotificationSetting();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void clicksWaitUntilTheSystemIsEnabledOrAResumeWhileEnabled() {
        // A click arriving before EnableSystem is queued, and resuming while still disabled does
        // not flush it.
        NotificationManager.onClick(notification(1, "a"));
        NotificationManager.OnApplicationResume();
        assertTrue(UnityHost.unityMessages().isEmpty());

        NotificationManager.EnableSystem();
        NotificationManager.OnApplicationPause();
        NotificationManager.onClick(new Intent().putExtra("id", 2).putExtra("type", "only type"));
        // Enabling delivers the queued click at once; a click while paused waits for the next
        // resume, and a second resume sends nothing new.
        assertEquals(1, UnityHost.unityMessages().size());
        NotificationManager.OnApplicationResume();
        NotificationManager.OnApplicationResume();

        assertEquals(List.of(
                "NotificationController.OnNotificationReceived({\"ID\":1,\"CustomData\":\"{\\\"Type\\\":\\\"gift\\\",\\\"Value\\\":\\\"coins\\\"}\"})",
                "NotificationController.OnNotificationReceived({\"ID\":2,\"CustomData\":\"{}\"})"),
                UnityHost.unityMessages());
    }

    @Test
    public void aClickRelaunchesTheGameWithTheExtrasAndQueuesIt() {
        Intent click = new Intent("notification_title_Daily gift").putExtra("id", 7).putExtra("request_code", 9);
        ComponentName launcher = new ComponentName(activity, "com.alvolor.unity.CustomUnityPlayerActivity");
        // The click handler relaunches the game's player activity carrying the click extras and
        // also queues the click, which reaches Unity once the system is enabled.
        new NotificationClickHandler().onReceive(activity, click);
        Intent relaunch = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(launcher, relaunch.getComponent());
        assertEquals(7, relaunch.getIntExtra("id", 0));

        NotificationManager.EnableSystem();
        assertEquals(List.of("NotificationController.OnNotificationReceived({\"ID\":7,\"CustomData\":\"{}\"})"),
                UnityHost.unityMessages());
    }
}
