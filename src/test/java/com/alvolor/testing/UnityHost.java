/*
 * Lets tests act as the Unity side. It starts the Unity activity and collects UnitySendMessage
 * calls from the "Unity" log tag. It can also place widgets and write the game's save file, and it
 * resets static state that Robolectric keeps between tests. Call unityMessages after the code
 * under test has posted its work, because it drains the main looper first.
 */
package com.alvolor.testing;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Plays the Unity engine's part in tests: starts its activity and reads the messages it got. */
public final class UnityHost {
    /**
     * Widget ids handed out so far; because the field is static, ids keep rising across tests in
     * one JVM, starting at 1.
     */
    private static int placedWidgets;

    private UnityHost() {}

    /** Starts the Unity stand-in activity, which makes itself UnityPlayer.currentActivity. */
    public static UnityPlayerActivity startUnity() {
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /** Every UnitySendMessage so far, once the main thread has run what was posted to it, as "Object.Method(text)". */
    public static List<String> unityMessages() {
        // Messages posted to the main thread are logged only when they run, so the queue is
        // drained before the log is read.
        ShadowLooper.idleMainLooper();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // The "player quit" line is logged under the same tag but is not a message, so it is
            // skipped.
            if (!item.msg.equals("player quit")) messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Robolectric hands an explicit broadcast to every receiver whose filter matches its action;
     * Android hands it to the named receiver alone. This registers the widget providers again so
     * that only their class names match, as the system delivers widget updates.
     */
    public static void deliverWidgetBroadcastsByName(Application app) {
        // Copied because unregistering a receiver changes the registered list while it is being
        // walked.
        for (ShadowApplication.Wrapper wrapper : new ArrayList<>(Shadows.shadowOf(app).getRegisteredReceivers())) {
            if (wrapper.broadcastReceiver instanceof AppWidgetProvider) {
                app.unregisterReceiver(wrapper.broadcastReceiver);
                IntentFilter byNameOnly = new IntentFilter(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // A filter with a data scheme no longer matches an intent that has no data, so the
                // action alone stops reaching the provider.
                byNameOnly.addDataScheme("by-name-only");
                app.registerReceiver(wrapper.broadcastReceiver, byNameOnly, Context.RECEIVER_NOT_EXPORTED);
            }
        }
    }

    /** Places a widget as a launcher does: binds a new id, then the system asks its provider to draw it. */
    public static int placeWidget(Context context, Class<?> provider) {
        // Pre-increment, so the first placed widget gets id 1.
        int id = ++placedWidgets;
        Shadows.shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(id, new ComponentName(context, provider));
        context.sendBroadcast(new Intent(context, provider).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // Lets the provider's update run before the id is returned, so the widget's views already
        // exist.
        ShadowLooper.idleMainLooper();
        return id;
    }

    /** Writes the shared save file as the game does: URL-encoded JSON in its Unity player prefs. */
    public static void writeSaveFile(Context context, String json) {
        try {
            // commit writes synchronously, so a read straight after sees the value; mode 0 is a
            // private file.
            context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", 0).edit()
                    .putString("STACKY_BIRD_SHARED_SAVE_FILE", java.net.URLEncoder.encode(json, "UTF-8")).commit();
        } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 is always available on Java, so this branch is not expected to run.
            throw new AssertionError(e);
        }
    }

    /** FileProvider keeps each authority's roots, made under an earlier test's folders, for good. */
    public static void clearFileProviderCache() {
        try {
            // Reads the private static field by reflection; clearing it makes FileProvider build
            // its roots again from the current folders.
            Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Static state outlives a Robolectric test; tests that need a fresh start set it back. */
    public static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // A null receiver addresses the static field; setting a static final field this way
            // throws, and that surfaces as an AssertionError.
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
