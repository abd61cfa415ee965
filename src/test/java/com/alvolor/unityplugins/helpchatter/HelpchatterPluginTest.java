/*
 * Drives the Helpchatter plugin through the shared Firebase messaging service: a push token stored
 * in the plugin's preferences, incoming messages turned into system notifications, and the chat
 * state moved to and from the background with the game. AppSettings.preferences is static, so the
 * first test nulls it to start as if the plugin had never been set up.
 */
package com.alvolor.unityplugins.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.alvolor.testing.UnityHost;
import com.alvolor.unityplugins.notification.NotificationClickHandler;
import com.alvolor.unityplugins.notification.UnityFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import chat.AppSettings;
import chat.ChatRefresher;
import chat.ChatState;

@RunWith(RobolectricTestRunner.class)
public class HelpchatterPluginTest {
    @Test
    public void theServicesTokenIsKeptAndItsMessagesBecomeNotifications() {
        AppSettings.preferences = null;
        UnityFirebaseMessagingService service = Robolectric.buildService(UnityFirebaseMessagingService.class).create().get();
        // The token arrives before the plugin exists; after onCreate it is found in the
        // preferences, so a token seen early is kept until there is somewhere to store it, and a
        // later token overwrites it.
        service.onNewToken("token-1");

        Activity game = UnityHost.startUnity();
        HelpchatterPlugin.onCreate(game, game.getIntent());
        assertEquals("token-1", AppSettings.preferences.getString("hcFirebaseToken", null));
        service.onNewToken("token-2");
        assertEquals("token-2", AppSettings.preferences.getString("hcFirebaseToken", null));

        Bundle message = new Bundle();
        message.putString("google.message_id", "m-1");
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "New reply");
        message.putString("gcm.n.body", "Support answered your question");
        message.putString("ticket", "77");
        // A message with notification keys is shown with its title and body under the hash of its
        // message id, and its data keys ride on the tap intent to the click handler.
        service.onMessageReceived(new RemoteMessage(message));

        Notification shown = shadowOf(game.getSystemService(NotificationManager.class)).getNotification("m-1".hashCode());
        assertEquals("New reply", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Support answered your question", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NotificationClickHandler.class.getName(), tap.getComponent().getClassName());
        assertEquals("77", tap.getStringExtra("ticket"));

        Bundle dataOnly = new Bundle();
        dataOnly.putString("title", "Ticket closed");
        dataOnly.putString("body", "Thanks!");
        // A data-only message without an id takes its title and body from the title and body keys
        // and is shown under id 0.
        service.onMessageReceived(new RemoteMessage(dataOnly));
        assertEquals("Ticket closed", shadowOf(game.getSystemService(NotificationManager.class)).getNotification(0)
                .extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void resumeAndPauseMoveTheChatInAndOutOfTheBackground() {
        // Pausing marks the chat as in the background and pauses its refresher; resuming with any
        // intent brings it back to the foreground.
        HelpchatterPlugin.onPause();
        assertTrue(ChatState.instance.isInBackground());
        assertTrue(ChatRefresher.instance.isPaused());
        HelpchatterPlugin.onResume(new Intent());
        assertFalse(ChatState.instance.isInBackground());
    }
}
