/*
 * Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which cannot be had
 * outside a Unity build. It keeps the current activity and logs each message sent to the game's
 * scripts as one plain line under the tag "Unity", so a run or a test sees what the game would
 * receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs; nothing reaches game scripts, which Unity would call.
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }

    public void quit() {
        // Only logs; Unity's quit shuts the player down.
        Log.i("Unity", "player quit");
    }
}
