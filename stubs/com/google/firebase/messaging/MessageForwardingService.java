/*
 * Stand-in for Firebase's Unity message forwarding service (not served). A message that reaches
 * the app's activity is handed to the game as Firebase's Unity side would hand it: one Unity
 * message carrying the message's data as JSON. Each message id is handed on once, however many
 * times the intent arrives.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class MessageForwardingService extends Service {
    public static final String ACTION_REMOTE_INTENT = "com.google.android.c2dm.intent.RECEIVE";
    private static final Set<String> forwarded = new HashSet<>();

    public static void enqueueWork(Context context, Intent intent) {
        // Starts the service directly, unlike Firebase's, which enqueues the work as a job.
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null || !ACTION_REMOTE_INTENT.equals(intent.getAction()) ? null : intent.getExtras();
        String messageId = extras == null ? null : extras.getString("google.message_id");
        if (messageId != null && forwarded.add(messageId)) {
            JSONObject data = new JSONObject();
            try {
                for (String key : extras.keySet()) data.put(key, String.valueOf(extras.get(key)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            UnityPlayer.UnitySendMessage("FirebaseMessaging", "OnMessageReceived", data.toString());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
