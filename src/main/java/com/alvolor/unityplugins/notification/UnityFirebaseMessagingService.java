/*
 * Relays Firebase Cloud Messaging callbacks to HelpchatterPlugin: each refreshed registration
 * token is passed on, and each received message is logged with its data payload and handed over.
 */
package com.alvolor.unityplugins.notification;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alvolor.unityplugins.helpchatter.HelpchatterPlugin;

public class UnityFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        HelpchatterPlugin.setFirebaseToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.i("Unity", "UnityFirebaseMessagingService.onMessageReceived: " + remoteMessage.getData().toString());
        // The application context is passed on, not the service instance.
        HelpchatterPlugin.handleFirebaseMessage(this.getApplicationContext(), remoteMessage);
    }
}
