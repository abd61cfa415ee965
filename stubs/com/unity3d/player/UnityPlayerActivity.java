/*
 * Stand-in for the Unity engine's activity (com.unity3d.player.UnityPlayerActivity): an activity
 * that creates its Unity player and makes itself the player's current activity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not set as the content view, unlike Unity's activity.
        mUnityPlayer = new UnityPlayer(this);
    }
}
