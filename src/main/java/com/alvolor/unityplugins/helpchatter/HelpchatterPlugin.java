/*
 * Receives the game activity's lifecycle calls and Firebase events and turns them into chat state.
 * onCreate and onNewIntent both hand the activity to Helpchatter, which opens the preferences;
 * onPause and onResume flip the shared background flags. A token that arrives before the
 * preferences exist is held in memory and written on the next onCreate or onNewIntent. Incoming
 * messages become an Intent of extras that NotificationManager shows.
 */
package com.alvolor.unityplugins.helpchatter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alvolor.helpchatter.Helpchatter;
import com.alvolor.unityplugins.notification.NotificationManager;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import chat.AppSettings;
import chat.ChatRefresher;
import chat.ChatState;

/**
 * The bridge between the game's activity, Firebase messaging and the help chat.
 */
public class HelpchatterPlugin
{
    private static final String FIREBASE_TOKEN_KEY = "hcFirebaseToken";
    /** A token that arrived before the chat had its preferences; kept when they open. */
    private static String pendingFirebaseToken = null;

    public static void onCreate(Activity activity, Intent intent)
    {
        // First launch and later intents share one path, so the context is refreshed every time.
        onNewIntent(activity, intent);
    }

    public static void onNewIntent(Activity activity, Intent intent)
    {
        Helpchatter.setContext(activity);
        // Flushes an early token; setFirebaseToken clears the pending value once it is written.
        if (pendingFirebaseToken != null)
        {
            setFirebaseToken(pendingFirebaseToken);
        }
    }

    public static void onResume(Intent intent)
    {
        ChatState.instance.setInBackground(false);
    }

    public static void onPause()
    {
        ChatState.instance.setInBackground(true);
        ChatRefresher.instance.pause();
    }

    public static void setFirebaseToken(String token)
    {
        // Null means setContext has not run yet; each early call overwrites the pending value, so
        // only the latest token is kept.
        if (AppSettings.preferences == null)
        {
            pendingFirebaseToken = token;
            return;
        }
        AppSettings.preferences.edit().putString(FIREBASE_TOKEN_KEY, token).apply();
        pendingFirebaseToken = null;
    }

    /**
     * Shows the message's title and body as a notification; a tap relaunches the game through
     * NotificationClickHandler. The message's data rides along as the notification's extras.
     */
    public static void handleFirebaseMessage(Context context, RemoteMessage remoteMessage)
    {
        Map<String, String> data = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Intent notificationIntent = new Intent();
        // Every data pair becomes a string extra; the id, title and message extras put afterward
        // replace data keys of the same names.
        for (Map.Entry<String, String> entry : data.entrySet())
        {
            notificationIntent.putExtra(entry.getKey(), entry.getValue());
        }
        String messageId = remoteMessage.getMessageId();
        // The message id's hashCode gives the int id, which also identifies the shown
        // notification; a missing id gives 0.
        int id = messageId != null ? messageId.hashCode() : 0;
        notificationIntent.putExtra("id", id);
        // Prefers the notification payload; a data-only message falls back to its title and body
        // keys, or null if those are absent.
        notificationIntent.putExtra("title", notification != null ? notification.getTitle() : data.get("title"));
        notificationIntent.putExtra("message", notification != null ? notification.getBody() : data.get("body"));
        NotificationManager.show(context, notificationIntent, id, null);
    }
}
