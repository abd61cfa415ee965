/*
 * Holds one static hook to an activity and lets a caller swap the message it tracks.
 */
package com.alvolor.helpchatter;

import android.app.Activity;

import chat.ChatMessage;

/**
 * The chat screen's hook for the photo viewer. The chat screen itself is not part of this
 * project, so current stays null.
 */
public class HelpchatterActivity extends Activity {
    public static HelpchatterActivity current = null;
    public ChatMessage currentMessage;

    /**
     * Only stores the message; nothing is redrawn here.
     */
    public void reloadMessage(ChatMessage message) {
        currentMessage = message;
    }
}
