/*
 * Launches the custom Unity activity through Robolectric's lifecycle controller and checks what it
 * wires up. This covers the preferences store, the widget-open extra, orientation reports,
 * Firebase forwarding of new intents, purchase and notification work on resume, widget refresh on
 * pause, and forwarding of activity results and permission answers to plugins. Plugins keep static
 * state across tests, so @Before puts each one back to its first-run value before every launch.
 * Unity output is read through UnityHost.unityMessages.
 */
package com.alvolor.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import com.alvolor.appwidgets.WidgetStacky;
import com.alvolor.testing.UnityHost;
import com.alvolor.unityplugins.utils.PlayerPrefsUtils;
import com.alvolor.unityplugins.utils.SharedSaveFileHelper;
import com.alvolor.unityplugins.iap.IapPlugin;
import com.alvolor.unityplugins.notification.NotificationManager;
import com.alvolor.unityplugins.screenrecording.ScreenRecordingUnityInterface;
import com.alvolor.unityplugins.utils.AppSetIdHelper;
import com.alvolor.unityplugins.utils.ShareUtils;
import com.alvolor.unityplugins.utils.UserDefaults;
import com.alvolor.unityplugins.utils.WidgetIntentHelper;
import com.android.billingclient.api.PlayStore;
import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomUnityPlayerActivityTest {
    /**
     * Kept so each test can drive later lifecycle steps, such as pause, resume, newIntent and
     * destroy, on the same activity.
     */
    private ActivityController<CustomUnityPlayerActivity> controller;

    @Before
    public void freshProcess() {
        UnityHost.setStatic(UserDefaults.class, "PREFERENCES", null);
        UnityHost.setStatic(AppSetIdHelper.class, "initialized", false);
        UnityHost.setStatic(CustomUnityPlayerActivity.class, "firstAttemptToUpdateWidgets", true);
        UnityHost.setStatic(NotificationManager.class, "enabled", false);
        UnityHost.setStatic(IapPlugin.class, "sInstance", null);
        UnityHost.setStatic(ScreenRecordingUnityInterface.class, "sHandler", null);
        PlayStore.reset();
        UnityHost.setStatic(PlayerPrefsUtils.class, "_UnityPlayerPreferences", null);
        // Set back to true so the shared save file is loaded again, as it is on a fresh start.
        SharedSaveFileHelper.ShouldLoadSharedSaveFile = true;
    }

    private CustomUnityPlayerActivity launch(String widgetOpen) {
        // The activity records the "widget_open" extra from its launch intent; passing null means
        // the launch did not come from a widget.
        Intent launcher = new Intent(Intent.ACTION_MAIN).putExtra("widget_open", widgetOpen);
        controller = Robolectric.buildActivity(CustomUnityPlayerActivity.class, launcher).setup();
        return controller.get();
    }

    @Test
    public void startsAsTheLauncherDoes() {
        CustomUnityPlayerActivity game = launch("widget_clock_open");
        assertSame(game, UnityPlayer.currentActivity);
        UserDefaults.setInt("runs", 1);
        // UserDefaults writes into the "AlvolorPreferences" file, which the activity set up during
        // launch.
        assertEquals(1, game.getSharedPreferences("AlvolorPreferences", 0).getInt("runs", 0));
        assertEquals("widget_clock_open", WidgetIntentHelper.getLastWidgetIntentExtra());

        // Of the four readings, only 270 and 91 reach Unity, with the raw angle as the argument;
        // 180 and 268 send nothing.
        game.mOrientationEventListener.onOrientationChanged(270);
        game.mOrientationEventListener.onOrientationChanged(180);
        game.mOrientationEventListener.onOrientationChanged(268);
        game.mOrientationEventListener.onOrientationChanged(91);
        assertEquals(List.of("OrientationManager.OnOrientationChanged(270)", "OrientationManager.OnOrientationChanged(91)"), UnityHost.unityMessages());
    }

    @Test
    public void theOrientationListenerEndsWithTheActivity() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Without an accelerometer no sensor listener would be registered, and the before/after
        // check would prove nothing.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        launch(null);
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        // Destroying the activity must remove the listener it registered.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void aNewIntentIsReadForItsWidgetAndForwardedToFirebase() {
        CustomUnityPlayerActivity game = launch(null);
        // The google.message_id extra marks the intent as a Firebase message, which the activity
        // forwards by starting MessageForwardingService.
        Intent tapped = new Intent().putExtra("widget_open", "widget_date_open")
                .putExtra("google.message_id", "m-9").putExtra("gift", "coins");
        controller.newIntent(tapped);
        assertEquals("widget_date_open", WidgetIntentHelper.getLastWidgetIntentExtra());

        Application app = game.getApplication();
        // Drains every started service; each must carry the forwarding action and is run so that
        // it can send its Unity message.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals(MessageForwardingService.ACTION_REMOTE_INTENT, started.getAction());
            Robolectric.buildService(MessageForwardingService.class, started).create().startCommand(0, 1);
        }
        List<String> messages = UnityHost.unityMessages();
        // Only the Firebase message reaches Unity; recording the widget extra sends nothing.
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("FirebaseMessaging.OnMessageReceived({"));
        assertTrue(messages.get(0).contains("\"gift\":\"coins\""));
    }

    @Test
    public void resumeChecksPurchasesAndDeliversQueuedClicks() {
        CustomUnityPlayerActivity game = launch(null);
        // Sets up billing and lets the connection finish so that the resume below has a client to
        // query.
        IapPlugin.initBilling("key", "", "", "");
        ShadowLooper.idleMainLooper();
        // Click 3 comes while the notification system is still off and is held; click 4 comes
        // after it is enabled.
        NotificationManager.onClick(new Intent().putExtra("id", 3));
        NotificationManager.EnableSystem();
        NotificationManager.onClick(new Intent().putExtra("id", 4));
        // Both clicks arrive in order before the Play Pass result from resume, which reports
        // "false" because the reset store owns nothing.
        controller.pause().resume();

        assertEquals(List.of("NotificationController.OnNotificationReceived({\"ID\":3,\"CustomData\":\"{}\"})",
                "NotificationController.OnNotificationReceived({\"ID\":4,\"CustomData\":\"{}\"})",
                "GooglePlayPassManager.OnPlayPassQueryFinished({\"ResponseCode\":0,\"Message\":\"false\"})"), UnityHost.unityMessages());
    }

    @Test
    public void theSecondPauseRefreshesTheWidgetsAndClearsTheWidgetExtra() {
        CustomUnityPlayerActivity game = launch("widget_stacky_open");
        // Lets the explicit update broadcast reach WidgetStacky alone rather than every provider.
        UnityHost.deliverWidgetBroadcastsByName(game.getApplication());
        int widget = UnityHost.placeWidget(game, WidgetStacky.class);
        // Written after the widget is drawn, so the widget still shows 0 until it is refreshed.
        UnityHost.writeSaveFile(game, "{\"CoinCount\":31}");

        // The first pause refreshes nothing and keeps the extra; only the second pause shows 31
        // and clears the extra to "".
        controller.pause();
        // Runs the posted refresh before the widget's text is read.
        ShadowLooper.idleMainLooper();
        assertEquals("widget_stacky_open", WidgetIntentHelper.getLastWidgetIntentExtra());
        assertEquals("0", coins(game, widget));
        controller.resume().pause();
        ShadowLooper.idleMainLooper();
        assertEquals("", WidgetIntentHelper.getLastWidgetIntentExtra());
        assertEquals("31", coins(game, widget));
    }

    private static String coins(Activity game, int widget) {
        // Reads the views the shadow inflated for that widget id.
        View shown = shadowOf(AppWidgetManager.getInstance(game)).getViewFor(widget);
        return ((TextView) shown.findViewById(com.alvolor.stackybirdandroid.R.id.coinText)).getText().toString();
    }

    @Test
    public void resultsAndPermissionAnswersAreHandedOn() {
        CustomUnityPlayerActivity game = launch(null);
        ShareUtils.SetReceiverClassName("Share");
        ShareUtils.SetReceiverMethodName("OnShared");
        ScreenRecordingUnityInterface.init();
        // In order, the three calls give Share.OnShared with Completed true (using the receiver
        // names set above), the screen recorder prompt set to false, and the permission response.
        game.onActivityResult(783, Activity.RESULT_OK, null);
        game.onActivityResult(1, Activity.RESULT_CANCELED, null);
        game.onRequestPermissionsResult(114, new String[0], new int[0]);
        // Messages sent before destroy are still in the log; the "player quit" line is filtered
        // out by unityMessages.
        controller.pause().stop().destroy();

        assertEquals(List.of("Share.OnShared({\"Method\":\"\",\"Completed\":true})",
                "ScreenRecorder.onScreenStartRecordingPromptEnabled(false)", "ScreenRecorder.OnPermissionResponse()"), UnityHost.unityMessages());
    }
}
